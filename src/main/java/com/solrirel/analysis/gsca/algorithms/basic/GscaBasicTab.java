package com.solrirel.analysis.gsca.algorithms.basic;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.InitialWeightsStrategy;
import com.solrirel.api.settings.GscaBasicAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.scene.control.Label;

/**
 * Setup of the GSCA estimation: initial weights and the copula option; maximum iterations and
 * stop criterion are shown as the settings fix them.
 */
public class GscaBasicTab extends AbstractFxAlgorithmTab<GscaBasicAlgorithmSettings> {

	public GscaBasicTab() {
		super(AlgorithmPlugin.GSCA_BASIC);
	}

	@Override
	protected GscaBasicAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getGscaBasicAlgorithmSettings() == null) {
			settings.setGscaBasicAlgorithmSettings(new GscaBasicAlgorithmSettings());
		}
		return settings.getGscaBasicAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, GscaBasicAlgorithmSettings s) {
		form.addRow(Messages.Report_max_number_of_iterations, null, new Label(Integer.toString(s.getMaxIterations())), false);
		form.addRow(Messages.Report_stop_criterion, null, new Label(s.getStopCriterium().toString()), false);
		form.addRow(Messages.PlsAlgorithm_initial_weight, null, ControlFactory.boundComboBox(
				new InitialWeightsStrategy[] { InitialWeightsStrategy.DEFAULT, InitialWeightsStrategy.INDIVIDUAL },
				SettingsBindingUtil.createProperty(s::getInitialWeightsStrategy, s::setInitialWeightsStrategy)), false);
		if (context.usesGaussianCopulaConstructs()) {
			form.addRow(Messages.UNTRANSLATED(""), ParameterKey.VARY_COPULA_BY_BINARY_CATEGORIES, ControlFactory.checkBox(
					SettingsBindingUtil.createBooleanProperty(s::isVaryCopulaByBinaryCategories, s::setVaryCopulaByBinaryCategories),
					Messages.PlsAlgorithm_vary_copula_ff), false);
		}
	}
}
