/*
 * Builds the settings form for comparing two CBSEM models and keeps it tied to a
 * CbsemModelComparisonAlgorithmSettings object. createSettings collects the names of the project's
 * CBSEM files, fetches or creates the settings and wraps each setting in a property. buildForm
 * then binds combo boxes and check boxes to those properties, so createSettings must run first.
 * Most options come in pairs, one for model 1 and one for model 2. When the context reports
 * CBSEM_MGA_MODELCOMPARISON, the comparison-file row and its validation are left out, an
 * invariance-setup row is added and the mean-structure choices narrow to onValues.
 */
package com.solrirel.analysis.integrity5;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.MeanStructureStrategy;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.api.settings.CbsemModelComparisonAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.Project2;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.documentation.ParameterKey;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBox;

import org.apache.commons.lang3.StringUtils;

import static com.solrirel.api.enums.AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON;
import static com.solrirel.api.enums.AlgorithmPlugin.CBSEM_MODELCOMPARISON;
import static com.solrirel.api.enums.MeasurementInvarianceSetup.MODEL1;
import static com.solrirel.api.enums.MeasurementInvarianceSetup.MODEL2;
import static com.solrirel.common.i18n.Messages.*;
import static java.lang.String.CASE_INSENSITIVE_ORDER;

public class CbsemModelComparisonTab extends AbstractFxAlgorithmTab<CbsemModelComparisonAlgorithmSettings> {

    /**
     * Holds the chosen comparison file name; it stays null until createSettings assigns it, and
     * both buildForm and validateSettings read it.
     */
    private ObjectProperty<String> comparisonModelFileName;
    /**
     * Kept as a field so validateSettings can attach its check to the same combo box that
     * buildForm placed in the form.
     */
    private BoundComboBox<String> comparisonModelSelector;
    /**
     * Sorted names of the project's CBSEM files, filled by createSettings and read by buildForm
     * and isKnownModelName.
     */
    private String[] modelFileNames;
    /**
     * The fields ending in 1 or 2 feed the model 1 and model 2 columns of one form row. Their
     * initial instances are replaced in createSettings by properties bound to the settings object.
     */
    private BooleanProperty implyLatentVariableCorrelations1 = new SimpleBooleanProperty();
    private BooleanProperty implyLatentVariableCorrelations2 = new SimpleBooleanProperty();
    private BooleanProperty implyCausalIndicatorVarianceOfOne1 = new SimpleBooleanProperty();
    private BooleanProperty implyCausalIndicatorVarianceOfOne2 = new SimpleBooleanProperty();
    private BooleanProperty implyCausalIndicatorCorrelationsPerConstruct1 = new SimpleBooleanProperty();
    private BooleanProperty implyCausalIndicatorCorrelationsPerConstruct2 = new SimpleBooleanProperty();
    private ObjectProperty<MeanStructureStrategy> meanStructureStrategy1 = new SimpleObjectProperty<>();
    private ObjectProperty<MeanStructureStrategy> meanStructureStrategy2= new SimpleObjectProperty<>();
    /**
     * In MGA mode setup1 also decides whether the model 1 mean-structure box is shown; see
     * buildForm.
     */
    private ObjectProperty<MeasurementInvarianceSetup> setup1 = new SimpleObjectProperty<>();
    private ObjectProperty<MeasurementInvarianceSetup> setup2= new SimpleObjectProperty<>();


    /**
     * The tab is registered under CBSEM_MODELCOMPARISON, yet its methods branch on the plugin
     * reported by the AnalysisContext, so the same class also serves the MGA variant.
     */
    public CbsemModelComparisonTab() {
        super(CBSEM_MODELCOMPARISON);
    }

    @Override
    protected CbsemModelComparisonAlgorithmSettings createSettings(ModelFileSettings modelFileSettings, AnalysisContext context) {
        // We need to know the comparable model file names before building the form.
        modelFileNames = getCbsemEditorNames(context.getHandler());

        // Stored settings are reused so that earlier choices come back. Only when none exist is a
        // fresh object created and attached to modelFileSettings, so the properties below write
        // into the object held there.
        CbsemModelComparisonAlgorithmSettings settings = modelFileSettings.getCbsemModelComparisonAlgorithmSettings();
        if (settings == null) {
            settings = new CbsemModelComparisonAlgorithmSettings();
            modelFileSettings.setCbsemModelComparisonAlgorithmSettings(settings);
        }

        // Each property is built from a getter and setter pair of settings. buildForm binds its
        // controls to these new instances, not to the placeholders created at field
        // initialization.
        this.comparisonModelFileName = SettingsBindingUtil.createProperty(settings::getComparisonModelFileName, settings::setComparisonModelFileName);
        this.meanStructureStrategy1 = SettingsBindingUtil.createProperty(settings::getMeanStructureStrategy1, settings::setMeanStructureStrategy1);
        this.meanStructureStrategy2 = SettingsBindingUtil.createProperty(settings::getMeanStructureStrategy2, settings::setMeanStructureStrategy2);
        this.implyLatentVariableCorrelations1 = SettingsBindingUtil.createBooleanProperty(settings::isImplyLatentVariableCorrelations1, settings::setImplyLatentVariableCorrelations1);
        this.implyLatentVariableCorrelations2 = SettingsBindingUtil.createBooleanProperty(settings::isImplyLatentVariableCorrelations2, settings::setImplyLatentVariableCorrelations2);
        this.implyCausalIndicatorVarianceOfOne1 = SettingsBindingUtil.createBooleanProperty(settings::isImplyCausalIndicatorVarianceOfOne1, settings::setImplyCausalIndicatorVarianceOfOne1);
        this.implyCausalIndicatorVarianceOfOne2 = SettingsBindingUtil.createBooleanProperty(settings::isImplyCausalIndicatorVarianceOfOne2, settings::setImplyCausalIndicatorVarianceOfOne2);
        this.implyCausalIndicatorCorrelationsPerConstruct1 = SettingsBindingUtil.createBooleanProperty(settings::isImplyCausalIndicatorCorrelationsPerConstruct1, settings::setImplyCausalIndicatorCorrelationsPerConstruct1);
        this.implyCausalIndicatorCorrelationsPerConstruct2 = SettingsBindingUtil.createBooleanProperty(settings::isImplyCausalIndicatorCorrelationsPerConstruct2, settings::setImplyCausalIndicatorCorrelationsPerConstruct2);
        this.setup1 = SettingsBindingUtil.createProperty(settings::getSetup1, settings::setSetup1);
        this.setup2 = SettingsBindingUtil.createProperty(settings::getSetup2, settings::setSetup2);

        return settings;
    }



    @Override
    protected void buildForm(FormGridBuilder form,
                             AnalysisContext parameters,
                             CbsemModelComparisonAlgorithmSettings settings) {

        // The combo box is created in both modes, because validateSettings refers to it even
        // though the row is only added outside MGA.
        comparisonModelSelector = ControlFactory.boundComboBox(modelFileNames, comparisonModelFileName);
        // The comparison model file is not selectable for MGA.
        if (parameters.getAlgorithmPlugin() != CBSEM_MGA_MODELCOMPARISON) {
            form.addRow(ModelComparison_Comparison_model_file,
                    ParameterKey.CBSEM_MODEL_COMPARISON_MODEL,
                    comparisonModelSelector, false);
        }


        // Only the model 2 check box carries the option text; model 1 gets a blank label. The
        // per-model captions come from model_x_ff with 1 and 2.
        CheckBox implyLatentVariableCorrelationsWrappingCheckBox1 = ControlFactory.wrappingCheckBox(UNTRANSLATED(" "), implyLatentVariableCorrelations1);
        CheckBox implyLatentVariableCorrelationsWrappingCheckBox2 = ControlFactory.wrappingCheckBox(CbsemBasicAlgorithm_imply_lv_correlations, implyLatentVariableCorrelations2);
        form.addRow(CbsemBasicAlgorithm_special_assumptions,
                ParameterKey.CBSEM_SPECIAL_ASSUMPTIONS,
                CbsemBasicAlgorithm_model_x_ff.withParameters(1, CbsemBasicAlgorithm_imply_lv_correlations.translation())
                , implyLatentVariableCorrelationsWrappingCheckBox1
                , CbsemBasicAlgorithm_model_x_ff.withParameters(2, CbsemBasicAlgorithm_imply_lv_correlations.translation())
                , implyLatentVariableCorrelationsWrappingCheckBox2);

        CheckBox implyCausalIndicatorCorrelationsPerConstructWrappingCheckBox1 = ControlFactory.wrappingCheckBox(UNTRANSLATED(" "), implyCausalIndicatorCorrelationsPerConstruct1);
        CheckBox implyCausalIndicatorCorrelationsPerConstructWrappingCheckBox2 = ControlFactory.wrappingCheckBox(CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff, implyCausalIndicatorCorrelationsPerConstruct2);
        // Passes an empty label and a null parameter key instead of repeating the
        // special-assumptions heading and its documentation key.
        form.addRow(UNTRANSLATED(""), null, CbsemBasicAlgorithm_model_x_ff.withParameters(1, CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff.translation())
                , implyCausalIndicatorCorrelationsPerConstructWrappingCheckBox1
                , CbsemBasicAlgorithm_model_x_ff.withParameters(2, CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff.translation())
                , implyCausalIndicatorCorrelationsPerConstructWrappingCheckBox2);

        CheckBox implyCausalIndicatorVarianceOfOneWrappingCheckBox1 = ControlFactory.wrappingCheckBox(UNTRANSLATED(" "), implyCausalIndicatorVarianceOfOne1);
        CheckBox implyCausalIndicatorVarianceOfOneWrappingCheckBox2 = ControlFactory.wrappingCheckBox(CbsemBasicAlgorithm_imply_causal_indicator_variance_ff, implyCausalIndicatorVarianceOfOne2);
        form.addRow(UNTRANSLATED(""), null, CbsemBasicAlgorithm_model_x_ff.withParameters(1, CbsemBasicAlgorithm_imply_causal_indicator_variance_ff.translation())
                , implyCausalIndicatorVarianceOfOneWrappingCheckBox1
                , CbsemBasicAlgorithm_model_x_ff.withParameters(2, CbsemBasicAlgorithm_imply_causal_indicator_variance_ff.translation())
                , implyCausalIndicatorVarianceOfOneWrappingCheckBox2);

        // Recomputed whenever setup1 changes. Outside MGA it is always true. In MGA, setup1 =
        // MODEL2 gives true and the box is shown, while any setup other than MODEL1 or MODEL2
        // gives false.
        BooleanBinding showMeanStructureStrategy1 = Bindings.createBooleanBinding(() -> {
            if (parameters.getAlgorithmPlugin() == CBSEM_MGA_MODELCOMPARISON) {
                return Set.of(MODEL1, MODEL2).contains(setup1.get());
            }
            return true;
        }, setup1);
        // MGA limits both mean-structure boxes to MeanStructureStrategy.onValues(); otherwise
        // every value is offered.
        boolean useMgaSetup = parameters.getAlgorithmPlugin() == CBSEM_MGA_MODELCOMPARISON;
        BoundComboBox<MeanStructureStrategy> meanStructureStrategyChoiceBox1 = ControlFactory.boundComboBox(useMgaSetup ? MeanStructureStrategy.onValues() : MeanStructureStrategy.values(), meanStructureStrategy1);
        meanStructureStrategyChoiceBox1.visibleProperty().bind(showMeanStructureStrategy1);
        // Binding managed as well as visible means the hidden box takes no layout space.
        meanStructureStrategyChoiceBox1.managedProperty().bind(showMeanStructureStrategy1);

        // The model 2 box has no visibility binding, so it is shown in both modes.
        BoundComboBox<MeanStructureStrategy> meanStructureStrategyChoiceBox2 = ControlFactory.boundComboBox( useMgaSetup ? MeanStructureStrategy.onValues() : MeanStructureStrategy.values(), meanStructureStrategy2);
        form.addRow(CbsemBasicAlgorithm_mean_structure,
                        ParameterKey.CBSEM_MEAN_STRUCTURE,
                        CbsemBasicAlgorithm_model_x_ff.withParameters(1, CbsemBasicAlgorithm_mean_structure.translation())
                        , meanStructureStrategyChoiceBox1,
                CbsemBasicAlgorithm_model_x_ff.withParameters(2, CbsemBasicAlgorithm_mean_structure.translation())
                        , meanStructureStrategyChoiceBox2);

        // Only MGA gets the invariance-setup row. Its model 1 combo writes setup1, which drives
        // showMeanStructureStrategy1 above.
        if (parameters.getAlgorithmPlugin() == CBSEM_MGA_MODELCOMPARISON) {
            form.addRow(CbsemBasicAlgorithm_measurement_invariance_setup,
                    ParameterKey.CBSEM_MGA_INVARIANCE_TEST_SETUP,
                    CbsemBasicAlgorithm_model_x_ff.withParameters(1, CbsemBasicAlgorithm_mean_structure.translation())
                    , ControlFactory.boundComboBox(MeasurementInvarianceSetup.values(), setup1),
                    CbsemBasicAlgorithm_model_x_ff.withParameters(2, CbsemBasicAlgorithm_mean_structure.translation())
                    , ControlFactory.boundComboBox(MeasurementInvarianceSetup.values(), setup2));

        }
    }

    @Override
    protected List<Observable> observables(CbsemModelComparisonAlgorithmSettings settings) {
        // Only the comparison file name is returned; the paired model options are not in this
        // list.
        return Arrays.asList(comparisonModelFileName);
    }

    @Override
    protected void validateSettings(CbsemModelComparisonAlgorithmSettings settings, AnalysisContext parameters) {
        if (parameters.getAlgorithmPlugin() != CBSEM_MGA_MODELCOMPARISON) {
            // The predicate returns true when the name is not known, which attaches the "file
            // needs to be selected / does not exist" message. With names {"a.cbsem", "B.cbsem"}, a
            // stored "b.cbsem" passes, while null or "" fails.
            addValidation(comparisonModelSelector, ModelComparison_File_needs_to_be_selected_does_not_exist, it -> !isKnownModelName(comparisonModelFileName.get()));
        }
    }

    private boolean isKnownModelName(String comparisonModelFileName) {
        if (StringUtils.isEmpty(comparisonModelFileName)) {
           return false;
        }
        // The match ignores case, like the sort in getCbsemEditorNames, so a stored name differing
        // only in case still counts as known. modelFileNames is set in createSettings, which must
        // run first.
        return Arrays.stream(modelFileNames).anyMatch(comparisonModelFileName::equalsIgnoreCase);
    }

    /**
     * Returns the names of all files of the project which are CBSEM files
     * and can be used as comparison models.
     *
     * @param core the {@link AlgorithmHandler} for the project
     * @return an array containing all names sorted case-insensitively, not null
     */
    private String[] getCbsemEditorNames(AlgorithmHandler core) {
        // Keeps only files whose editor type is CBSEM. A project with none gives an empty array,
        // and outside MGA every name then fails validation.
        return core.getProject().getFiles().stream()
                .filter(file -> file.getEditorType() == EditorType.CBSEM)
                .map(Project2::getName)
                .sorted(CASE_INSENSITIVE_ORDER)
                .toArray(String[]::new);
    }
}
