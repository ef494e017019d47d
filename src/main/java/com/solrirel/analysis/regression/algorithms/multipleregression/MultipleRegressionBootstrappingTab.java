package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.MultipleRegressionBootstrappingAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

/**
 * The setup tab of regression bootstrapping. Its significance level and test type are the
 * settings' properties, which the multiple regression tab of the same run binds to (so this tab is
 * set up first).
 */
public class MultipleRegressionBootstrappingTab extends AbstractFxAlgorithmTab {

    private IntegerProperty sampleCount;
    private BooleanProperty parallelProcessing;
    private BooleanProperty resultsPerSample;
    private ObjectProperty<ConfidenceIntervalMethodEnum> confidenceIntervalMethod;
    private ObjectProperty<RandomSeedEnum> seedType;

    public MultipleRegressionBootstrappingTab() {
        super(AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING);
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
        MultipleRegressionBootstrappingAlgorithmSettings s = settings.getMultipleRegressionBootstrappingAlgorithmSettings();
        if (s == null) {
            s = new MultipleRegressionBootstrappingAlgorithmSettings();
            settings.setMultipleRegressionBootstrappingAlgorithmSettings(s);
        }
        sampleCount = SettingsBindingUtil.createIntProperty(s::getSamples, s::setSamples);
        parallelProcessing = SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing);
        resultsPerSample = SettingsBindingUtil.createBooleanProperty(s::isResultsPerSample, s::setResultsPerSample);
        confidenceIntervalMethod = SettingsBindingUtil.createProperty(s::getConfidenceIntervalMethod, s::setConfidenceIntervalMethod);
        seedType = SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType);
        s.setSignificanceLevelProperty(SettingsBindingUtil.createDoubleProperty(s::getSignificanceLevel, s::setSignificanceLevel));
        s.setTestTypeProperty(SettingsBindingUtil.createProperty(s::getTestType, s::setTestType));
        return s;
    }

    @Override
    protected void buildForm(FormGridBuilder gb, AnalysisContext context, AbstractSettings settings) {
        MultipleRegressionBootstrappingAlgorithmSettings s = (MultipleRegressionBootstrappingAlgorithmSettings) settings;
        gb.addRow(Messages.BootstrappingAlgorithm_subsamples, ParameterKey.BOOTSTRAPPING_SUBSAMPLES,
                ControlFactory.integerSpinner(100, 2000000, 100, sampleCount), false);
        gb.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(parallelProcessing, Messages.AlgorithmDialog_do_parallel_processing), false);
        gb.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(resultsPerSample, Messages.Report_generate_results_per_sample), false);
        gb.addRow(Messages.BootstrappingAlgorithm_confidence_interval_method, ParameterKey.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD,
                ControlFactory.boundComboBox(ConfidenceIntervalMethodEnum.values(), confidenceIntervalMethod), false);
        gb.addRow(Messages.AlgorithmDialog_test_type, ParameterKey.BOOTSTRAPPING_TEST_TYPE,
                ControlFactory.boundComboBox(TestTypeEnum.values(), s.getTestTypeProperty()), false);
        gb.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
                ControlFactory.boundDoubleField(s.getSignificanceLevelProperty(), 5, 0.0, 1.0, 0.0), false);
        gb.addRow(Messages.BootstrappingAlgorithm_random_number_generator, ParameterKey.SEED,
                ControlFactory.boundComboBox(RandomSeedEnum.values(), seedType), false);
    }
}
