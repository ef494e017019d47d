package com.solrirel.analysis.process.algorithms.bootstrapping;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ProcessBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

/**
 * Algorithm tab for the PROCESS bootstrapping plugin: samples, parallel processing, results per
 * sample, confidence interval method, test type, significance level and random seed.
 */
public class ProcessBootstrappingTab extends AbstractFxAlgorithmTab {

	private IntegerProperty sampleCount;
	private BooleanProperty parallelProcessing;
	private BooleanProperty resultsPerSample;
	private DoubleProperty significanceLevel;
	private ObjectProperty<ConfidenceIntervalMethodEnum> confidenceIntervalMethod;
	private ObjectProperty<TestTypeEnum> testType;
	private ObjectProperty<RandomSeedEnum> seedType;

	public ProcessBootstrappingTab() {
		super(AlgorithmPlugin.PROCESS_BOOTSTRAPPING);
	}

	protected ProcessBootstrappingAlgorithmSettings bindSettings(ModelFileSettings settings, AnalysisContext context) {
		ProcessBootstrappingAlgorithmSettings s = settings.getProcessBootstrappingAlgorithmSettings();
		if (s == null) {
			s = new ProcessBootstrappingAlgorithmSettings();
			settings.setProcessBootstrappingAlgorithmSettings(s);
		}
		sampleCount = SettingsBindingUtil.createIntProperty(s::getSamples, s::setSamples);
		parallelProcessing = SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing);
		resultsPerSample = SettingsBindingUtil.createBooleanProperty(s::isResultsPerSample, s::setResultsPerSample);
		significanceLevel = SettingsBindingUtil.createDoubleProperty(s::getSignificanceLevel, s::setSignificanceLevel);
		confidenceIntervalMethod = SettingsBindingUtil.createProperty(s::getConfidenceIntervalMethod, s::setConfidenceIntervalMethod);
		testType = SettingsBindingUtil.createProperty(s::getTestType, s::setTestType);
		seedType = SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType);
		return s;
	}

	protected void buildControls(FormGridBuilder builder, AnalysisContext context, ProcessBootstrappingAlgorithmSettings settings) {
		builder.addRow(Messages.BootstrappingAlgorithm_subsamples, ParameterKey.BOOTSTRAPPING_SUBSAMPLES,
				ControlFactory.integerSpinner(100, 2000000, 100, sampleCount), false);
		builder.addRow(Messages.UNTRANSLATED(""), null,
				ControlFactory.checkBox(parallelProcessing, Messages.AlgorithmDialog_do_parallel_processing), false);
		builder.addRow(Messages.UNTRANSLATED(""), null,
				ControlFactory.checkBox(resultsPerSample, Messages.Report_generate_results_per_sample), false);
		builder.addRow(Messages.BootstrappingAlgorithm_confidence_interval_method, ParameterKey.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD,
				ControlFactory.boundComboBox(ConfidenceIntervalMethodEnum.values(), confidenceIntervalMethod), false);
		builder.addRow(Messages.AlgorithmDialog_test_type, ParameterKey.BOOTSTRAPPING_TEST_TYPE,
				ControlFactory.boundComboBox(TestTypeEnum.values(), testType), false);
		builder.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
				ControlFactory.boundDoubleField(significanceLevel, 5, 0.0, 1.0, 0.0), false);
		builder.addRow(Messages.BootstrappingAlgorithm_random_number_generator, ParameterKey.SEED,
				ControlFactory.boundComboBox(RandomSeedEnum.values(), seedType), false);
	}

	@Override
	protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
		return bindSettings(settings, context);
	}

	@Override
	protected void buildForm(FormGridBuilder builder, AnalysisContext context, AbstractSettings settings) {
		buildControls(builder, context, (ProcessBootstrappingAlgorithmSettings) settings);
	}
}
