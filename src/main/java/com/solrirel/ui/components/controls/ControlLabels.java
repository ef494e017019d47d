package com.solrirel.ui.components.controls;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.ui.components.labels.ComponentFactory;

import javafx.scene.Node;
import javafx.scene.control.Label;

/**
 * Labels that name a control, for screen readers as well as on screen.
 */
public final class ControlLabels {

	private ControlLabels() {
	}

	public static Label labelFor(ITranslationKey key, Node control) {
		return ComponentFactory.labelWithAction(key, control, null);
	}
}
