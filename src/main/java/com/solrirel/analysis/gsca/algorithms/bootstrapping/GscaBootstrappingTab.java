package com.solrirel.analysis.gsca.algorithms.bootstrapping;

import com.solrirel.analysis.bootstrap.BootstrappingTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.settings.BootstrapSamplingSettings;
import com.solrirel.api.settings.GscaBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

/**
 * Setup of GSCA bootstrapping: samples, parallel processing, amount of results, confidence
 * interval method, test type, significance level and seed, as BootstrappingTab offers them.
 */
public class GscaBootstrappingTab extends AbstractFxAlgorithmTab<GscaBootstrappingAlgorithmSettings> {

	public GscaBootstrappingTab() {
		super(AlgorithmPlugin.GSCA_BOOTSTRAPPING);
	}

	@Override
	protected GscaBootstrappingAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		if (settings.getGscaBootstrappingAlgorithmSettings() == null) {
			settings.setGscaBootstrappingAlgorithmSettings(new GscaBootstrappingAlgorithmSettings());
		}
		return settings.getGscaBootstrappingAlgorithmSettings();
	}

	@Override
	protected void buildForm(FormGridBuilder form, AnalysisContext context, GscaBootstrappingAlgorithmSettings s) {
		addRows(form, s);
	}

	/** The rows of the sampling settings, which CB-SEM bootstrapping shares. */
	public static void addRows(FormGridBuilder form, BootstrapSamplingSettings s) {
		form.addRow(Messages.BootstrappingAlgorithm_subsamples, ParameterKey.BOOTSTRAPPING_SUBSAMPLES,
				ControlFactory.integerSpinner(100, 2000000, 100, SettingsBindingUtil.createIntProperty(s::getSamples, s::setSamples)), false);
		form.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(
				SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing),
				Messages.AlgorithmDialog_do_parallel_processing), false);
		form.addRow(Messages.BootstrappingAlgorithm_amount_of_results, ParameterKey.BOOTSTRAPPING_AMOUNT_OF_RESULTS,
				ControlFactory.boundComboBox(ChinResultAmountEnum.values(),
						SettingsBindingUtil.createProperty(s::getBootstrappingComplexity, s::setBootstrappingComplexity)), false);
		form.addRow(Messages.BootstrappingAlgorithm_confidence_interval_method, ParameterKey.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD,
				ControlFactory.boundComboBox(ConfidenceIntervalMethodEnum.values(),
						SettingsBindingUtil.createProperty(s::getConfidenceIntervalMethod, s::setConfidenceIntervalMethod)), false);
		BootstrappingTab.addTestRows(form, SettingsBindingUtil.createProperty(s::getTestType, s::setTestType),
				SettingsBindingUtil.createDoubleProperty(s::getSignificanceLevel, s::setSignificanceLevel),
				SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType));
	}
}
