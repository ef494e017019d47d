/*
 * Base class for settings tabs tied to an algorithm plugin: the constructor takes the tab title
 * and icon from the plugin, and subclasses can call createBetaWarning to get a box holding a
 * styled beta notice followed by their own extra text.
 */
package com.solrirel.ui.calculationwizard;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.files.TextFlowFactory;

import javafx.geometry.Insets;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextFlow;

public abstract class AbstractFxAlgorithmTab<E extends AbstractSettings> extends AbstractSettingsTab<E> {
	
	public AbstractFxAlgorithmTab(AlgorithmPlugin algorithm) {
		super(algorithm.getTabName(), algorithm.getIcon());
	}

	protected HBox createBetaWarning(String moreInfo) {
		HBox result = new HBox();
		// The outer box gets vertical padding only, while the inner text flow gets 10 on every
		// side.
		result.setPadding(new Insets(10.0,  0.0,  10.0,  0.0));
		
		TextFlow warning = TextFlowFactory.createTextFlow(Messages.AlgorithmDialog_beta_message, moreInfo);
		warning.getStyleClass().add("bg-warning-muted");
		warning.setPadding(new Insets(10));
		
		result.getChildren().add(warning);
		return result;		
	}
}
