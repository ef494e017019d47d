package com.solrirel.analysis.pls.algorithms.predict;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PredictionType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PredictSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

/**
 * Setup of PLSpredict: number of folds and repetitions, prediction from the earliest or the direct
 * antecedents, and the random number generator that shuffles the cases.
 */
public class PredictSetupTab extends AbstractFxAlgorithmTab<PredictSettings> {

	public PredictSetupTab() {
		super(AlgorithmPlugin.PREDICT);
	}

	@Override
	protected PredictSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getPredictSettings() == null) {
			settings.setPredictSettings(new PredictSettings());
		}
		return settings.getPredictSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, PredictSettings s) {
		form.addRow(Messages.Predict_number_of_folds, null,
				ControlFactory.integerSpinner(2, 1000, 1, SettingsBindingUtil.createIntProperty(s::getFolds, s::setFolds)), false);
		form.addRow(Messages.Predict_no_of_repetitions, null, ControlFactory.integerSpinner(1, 1000, 1,
				SettingsBindingUtil.createIntProperty(s::getRepetitions, s::setRepetitions)), false);
		form.addRow(Messages.Predict_prediction_type, null, ControlFactory.boundComboBox(PredictionType.values(),
				SettingsBindingUtil.createProperty(s::getPredictionType, s::setPredictionType)), false);
		form.addRow(Messages.BootstrappingAlgorithm_random_number_generator, null, ControlFactory.boundComboBox(
				RandomSeedEnum.values(), SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType)), false);
	}
}
