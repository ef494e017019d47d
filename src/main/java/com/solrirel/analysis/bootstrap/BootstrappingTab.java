/*
 * Builds the settings form for the bootstrapping algorithm. createSettings fetches the model
 * file's bootstrapping settings, creating and attaching them when absent and defaulting the
 * confidence interval method to STUDENT_T. It then wraps each setting in a JavaFX property stored
 * in a field. buildForm lays out a spinner, check boxes and combo boxes bound to those properties.
 * Because it reads the fields, createSettings must run before buildForm.
 */
package com.solrirel.analysis.bootstrap;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.LabeledSpinner;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.CheckBox;

public class BootstrappingTab extends AbstractFxAlgorithmTab {

    /**
     * These fields are set only by bindSettings and stay null until then. buildControls binds its
     * controls to them.
     */
    private IntegerProperty sampleCount;
    private BooleanProperty parallelProcessing;
    private BooleanProperty resultsPerSample;
    private DoubleProperty significanceLevel;
    private ObjectProperty<ChinResultAmountEnum> complexity;
    private ObjectProperty<ConfidenceIntervalMethodEnum> confidenceIntervalMethod;
    private ObjectProperty<TestTypeEnum> testType;
    private ObjectProperty<RandomSeedEnum> seedType;

    /**
     * Ties the tab to AlgorithmPlugin.BOOTSTRAPPING through the superclass constructor.
     */
    public BootstrappingTab() {
        super(AlgorithmPlugin.BOOTSTRAPPING);
    }

    /**
     * A new settings object is stored on the model file before binding, so later edits land in the
     * model rather than in a detached copy. Each property is built from a getter and setter method
     * reference on that object.
     */
    protected BootstrappingAlgorithmSettings bindSettings(ModelFileSettings settings, AnalysisContext context) {
        BootstrappingAlgorithmSettings s = settings.getBootstrappingAlgorithmSettings();
        if (s == null) {
            s = new BootstrappingAlgorithmSettings();
            settings.setBootstrappingAlgorithmSettings(s);
        }
        // Only a missing method is replaced. A value chosen earlier is kept.
        if (s.getConfidenceIntervalMethod() == null) {
            s.setConfidenceIntervalMethod(ConfidenceIntervalMethodEnum.STUDENT_T);
        }
        sampleCount = SettingsBindingUtil.createIntProperty(s::getSamples, s::setSamples);
        parallelProcessing = SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing);
        resultsPerSample = SettingsBindingUtil.createBooleanProperty(s::isResultsPerSample, s::setResultsPerSample);
        significanceLevel = SettingsBindingUtil.createDoubleProperty(s::getSignificanceLevel, s::setSignificanceLevel);
        complexity = SettingsBindingUtil.createProperty(s::getBootstrappingComplexity, s::setBootstrappingComplexity);
        confidenceIntervalMethod = SettingsBindingUtil.createProperty(s::getConfidenceIntervalMethod, s::setConfidenceIntervalMethod);
        testType = SettingsBindingUtil.createProperty(s::getTestType, s::setTestType);
        seedType = SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType);
        return s;
    }

    protected void buildControls(FormGridBuilder gb, AnalysisContext context, BootstrappingAlgorithmSettings settings) {
        LabeledSpinner ss = ControlFactory.integerSpinner(100, 2000000, 100, sampleCount);
        CheckBox cb1 = ControlFactory.checkBox(parallelProcessing, Messages.AlgorithmDialog_do_parallel_processing);

        gb.addRow(Messages.BootstrappingAlgorithm_subsamples, ParameterKey.BOOTSTRAPPING_SUBSAMPLES, ss, false);
        // The check box rows pass no parameter key, unlike the labelled rows.
        gb.addRow(Messages.UNTRANSLATED(""), null, cb1, false);
        gb.addRow(Messages.BootstrappingAlgorithm_amount_of_results, ParameterKey.BOOTSTRAPPING_AMOUNT_OF_RESULTS,
                ControlFactory.boundComboBox(ChinResultAmountEnum.values(), complexity), false);
        gb.addRow(Messages.UNTRANSLATED(""), null,
                ControlFactory.checkBox(resultsPerSample, Messages.Report_generate_results_per_sample), false);
        gb.addRow(Messages.BootstrappingAlgorithm_confidence_interval_method, ParameterKey.BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD,
                ControlFactory.boundComboBox(ConfidenceIntervalMethodEnum.values(), confidenceIntervalMethod), false);
        // The last three rows come from the shared static helper, so a change there affects every
        // caller.
        addTestRows(gb, testType, significanceLevel, seedType);
    }

    /** The rows of test type, significance level and random number generator (also of the other resampling tabs). */
    public static void addTestRows(FormGridBuilder gb, ObjectProperty<TestTypeEnum> testType, DoubleProperty significanceLevel,
            ObjectProperty<RandomSeedEnum> seedType) {
        // Rows added here always use the bootstrapping parameter keys, whichever tab calls the
        // helper.
        gb.addRow(Messages.AlgorithmDialog_test_type, ParameterKey.BOOTSTRAPPING_TEST_TYPE,
                ControlFactory.boundComboBox(TestTypeEnum.values(), testType), false);
        gb.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
                ControlFactory.boundDoubleField(significanceLevel, 5, 0.0, 1.0, 0.0), false);
        gb.addRow(Messages.BootstrappingAlgorithm_random_number_generator, ParameterKey.SEED,
                ControlFactory.boundComboBox(RandomSeedEnum.values(), seedType), false);
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
        return bindSettings(settings, context);
    }

    @Override
    protected void buildForm(FormGridBuilder gb, AnalysisContext context, AbstractSettings settings) {
        // The cast assumes the settings came from this tab's createSettings. Any other type throws
        // ClassCastException.
        buildControls(gb, context, (BootstrappingAlgorithmSettings) settings);
    }
}
