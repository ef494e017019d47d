/*
 * Builds the settings form for the multiple regression algorithm and binds its controls to the
 * model file's MultipleRegressionAlgorithmSettings. createSettings must run before buildForm,
 * because it creates the properties and sets the bootstrapping flag that the form reads. In
 * bootstrapping mode, significance level and test type are also bound to the bootstrapping
 * settings, and the three main controls are disabled. A copula option is added only for models
 * that have a Gaussian copula node and a binary independent variable, and a scale-info link closes
 * the editors and runs the native check on the data file.
 */
package com.solrirel.analysis.algorithms;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.enums.StandardErrorTypeEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.enums.YesNo;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.MultipleRegressionAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.files.TextFlowFactory;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.activation.DoubleSpinner;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.nativecheck.NativeChecker;
import com.solrirel.ui.editor.EditorManager;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.scene.text.TextFlow;

public class MultipleRegressionTab extends AbstractFxAlgorithmTab {

    /**
     * These properties are created in createSettings and stay null until it has run.
     */
    private DoubleProperty significanceLevel;
    private ObjectProperty<TestTypeEnum> testType;
    private ObjectProperty<StandardErrorTypeEnum> standardErrorType;
    private ObjectProperty<YesNo> varyCopula;
    /**
     * True when the context's plugin is MULTIPLE_REGRESSION_BOOTSTRAPPING.
     */
    private boolean bootstrapping;


    public MultipleRegressionTab() {
        super(AlgorithmPlugin.MULTIPLE_REGRESSION);
    }


    protected MultipleRegressionAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
        bootstrapping = context.getAlgorithmPlugin() == AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING;
        MultipleRegressionAlgorithmSettings multipleRegressionAlgorithmSettings = settings.getMultipleRegressionAlgorithmSettings();
        // When missing, the settings object is created and attached to the model file, so later
        // edits made through the properties are stored there.
        if (multipleRegressionAlgorithmSettings == null) {
            multipleRegressionAlgorithmSettings = new MultipleRegressionAlgorithmSettings();
            settings.setMultipleRegressionAlgorithmSettings(multipleRegressionAlgorithmSettings);
        }

        significanceLevel = SettingsBindingUtil.createDoubleProperty(multipleRegressionAlgorithmSettings::getSignificanceLevel, multipleRegressionAlgorithmSettings::setSignificanceLevel);
        testType = SettingsBindingUtil.createProperty(multipleRegressionAlgorithmSettings::getTestType, multipleRegressionAlgorithmSettings::setTestType);
        standardErrorType = SettingsBindingUtil.createProperty(multipleRegressionAlgorithmSettings::getStandardErrorType, multipleRegressionAlgorithmSettings::setStandardErrorType);
        // The lambdas below need an effectively final reference, which the reassigned local
        // variable is not.
        MultipleRegressionAlgorithmSettings finalSettings = multipleRegressionAlgorithmSettings;
        // The settings store a boolean, while the combo box works with YesNo: YES maps to true and
        // NO maps to false.
        varyCopula = SettingsBindingUtil.createProperty(() -> finalSettings.isVaryCopulaByBinaryCategories() ? YesNo.YES : YesNo.NO,  value -> finalSettings.setVaryCopulaByBinaryCategories(value == YesNo.YES));

        if (bootstrapping) {
            // With the bidirectional binding, a change on either side is written to both the
            // regression and the bootstrapping settings.
            significanceLevel.bindBidirectional((Property) settings.getMultipleRegressionBootstrappingAlgorithmSettings().getSignificanceLevelProperty());
            testType.bindBidirectional(settings.getMultipleRegressionBootstrappingAlgorithmSettings().getTestTypeProperty());
        }
        return multipleRegressionAlgorithmSettings;
    }

    protected void buildForm(FormGridBuilder form, AnalysisContext context, MultipleRegressionAlgorithmSettings settings) {
        DoubleSpinner significanceSpinner = ControlFactory.boundDoubleField(significanceLevel, 5, 0.0, 1.0, 0.0);
        // In bootstrapping mode these controls only display their values and cannot be edited
        // here.
        significanceSpinner.setDisable(bootstrapping);
        BoundComboBox testTypeCombo = ControlFactory.boundComboBox(TestTypeEnum.values(), (Property) testType);
        testTypeCombo.setDisable(bootstrapping);
        BoundComboBox standardErrorCombo = ControlFactory.boundComboBox(StandardErrorTypeEnum.values(), (Property) standardErrorType);
        standardErrorCombo.setDisable(bootstrapping);
        form.addRow(Messages.AlgorithmDialog_test_type, ParameterKey.BOOTSTRAPPING_TEST_TYPE, testTypeCombo, false);
        form.addRow(Messages.AlgorithmDialog_significance_level, ParameterKey.BOOTSTRAPPING_SIGNIFICANCE_LEVEL, significanceSpinner, false);
        form.addRow(Messages.MultipleRegressionAlgorithm_standard_error_type, ParameterKey.REGRESSION_STANDARD_ERROR_TYPE, standardErrorCombo, false);
        // The copula row is shown only when needsCopulaOption holds, but varyCopula is bound in
        // either case.
        if (needsCopulaOption(context)) {
            form.addRow(Messages.PlsAlgorithm_vary_copula_ff, ParameterKey.VARY_COPULA_BY_BINARY_CATEGORIES, ControlFactory.boundComboBox(YesNo.values(), varyCopula, (Function<YesNo, String>) YesNo::getDescription), false);
        }
        // offers to save unsaved changes, closes the editors and opens the model's data file
        TextFlow flow = TextFlowFactory.createTextFlow(Messages.Algorithm_scale_info_message, () -> {
            runDeferred(() -> {
                // Platform.runLater runs the editor work and the confirmation dialog on the JavaFX
                // application thread.
                Platform.runLater(() -> {
                    if (EditorManager.instance().hasUnsavedChanges()) {
                        Dialogs.DialogAnswer answer = Dialogs.confirm(Messages.CloseActiveEditorHandler_there_are_unsaved_changes_ff);
                        switch (answer) {
                        // YES saves, NO goes on without saving, Cancel leaves the editors open.
                        case YES:
                            EditorManager.instance().saveAll();
                            break;
                        case NO:
                            break;
                        default:
                            return;
                        }
                    }
                    // Reached after YES saved the changes, after NO discarded them, or when
                    // nothing was left unsaved.
                    EditorManager.instance().closeAll();
                    NativeChecker.instance().check(context.getDataFile());
                });
            });
        });
        flow.setMinHeight(50);
        form.addRow(Messages.Algorithm_indicator_scales, ParameterKey.INDICATOR_SCALES, flow, false);
    }

    /**
     * For example, one GAUSSIAN_COPULA node together with an independent variable of
     * ScaleType.BINARY gives true; if either one is missing, the result is false.
     */
    private boolean needsCopulaOption(AnalysisContext context) {
        // countNodes returns a long, hence the comparison with 0L.
        boolean isSegmented = context.getGraphicModel().countNodes(ModelType.GAUSSIAN_COPULA) > 0L;
        boolean isBinary = context.getGraphicModel().getNodesOfTypes(ModelType.REGRESSION_INDEPENDENT_VARIABLE).stream().map(Node::getScaleType).anyMatch(t -> t == ScaleType.BINARY);
        return isSegmented && isBinary;
    }

    /**
     * This routes the generic callbacks to the typed versions above (createSettings above is the
     * settings hook itself).
     */
    protected AbstractSettings createAbstractSettings(ModelFileSettings settings, AnalysisContext context) {
        return createSettings(settings, context);
    }

    @Override
    protected void buildForm(FormGridBuilder form, AnalysisContext context, AbstractSettings settings) {
        // The cast assumes that the settings came from this tab's createAbstractSettings; any
        // other settings type throws ClassCastException.
        buildForm(form, context, (MultipleRegressionAlgorithmSettings) settings);
    }
    
}
