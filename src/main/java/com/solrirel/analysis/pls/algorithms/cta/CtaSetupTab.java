package com.solrirel.analysis.pls.algorithms.cta;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.api.settings.TetradAlgorithmSettings;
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
 * The setup tab of the tetrad analysis: samples, test type, significance level, parallel processing,
 * seed. A model without a construct of four or more indicators (the tetrads' blocks) is refused.
 */
public class CtaSetupTab extends AbstractFxAlgorithmTab {

    private IntegerProperty sampleCount;
    private ObjectProperty<TestTypeEnum> testType;
    private DoubleProperty significanceLevel;
    private BooleanProperty parallelProcessing;
    private ObjectProperty<RandomSeedEnum> seedType;

    public CtaSetupTab() {
        super(AlgorithmPlugin.CTAPLS);
    }

    @Override
    protected AbstractSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
        TetradAlgorithmSettings s = settings.getTetradAlgorithmSettings();
        if (s == null) {
            s = new TetradAlgorithmSettings();
            settings.setTetradAlgorithmSettings(s);
        }
        sampleCount = SettingsBindingUtil.createIntProperty(s::getSamples, s::setSamples);
        testType = SettingsBindingUtil.createProperty(s::getTestType, s::setTestType);
        significanceLevel = SettingsBindingUtil.createDoubleProperty(s::getSignificanceLevel, s::setSignificanceLevel);
        parallelProcessing = SettingsBindingUtil.createBooleanProperty(s::isParallelProcessing, s::setParallelProcessing);
        seedType = SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType);
        return s;
    }

    @Override
    protected void buildForm(FormGridBuilder gb, AnalysisContext context, AbstractSettings settings) {
        gb.addRow(Messages.BootstrappingAlgorithm_subsamples, ParameterKey.BOOTSTRAPPING_SUBSAMPLES,
                ControlFactory.integerSpinner(100, 2000000, 100, sampleCount), false);
        gb.addRow(Messages.AlgorithmDialog_test_type, ParameterKey.BOOTSTRAPPING_TEST_TYPE,
                ControlFactory.boundComboBox(TestTypeEnum.values(), testType), false);
        gb.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
                ControlFactory.boundDoubleField(significanceLevel, 5, 0.0, 1.0, 0.0), false);
        gb.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(parallelProcessing, Messages.AlgorithmDialog_do_parallel_processing), false);
        gb.addRow(Messages.BootstrappingAlgorithm_random_number_generator, ParameterKey.SEED,
                ControlFactory.boundComboBox(RandomSeedEnum.values(), seedType), false);
    }

    @Override
    protected void validateSettings(AbstractSettings settings, AnalysisContext context) {
        addValidation(null, Messages.AlgorithmDialog_there_must_be_at_least_one_construct_with_at_least_4_inidicators_to_perform_cta_pls,
                unused -> context.getGraphicModel() != null && context.getGraphicModel().getNodes(ModelType.LATENT_VARIABLE).stream()
                        .noneMatch(construct -> construct.countAllNeighborsOfTypes(true, ModelType.STANDARD_MANIFEST_VARIABLE) >= 4));
    }
}
