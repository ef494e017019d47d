/*
 * Sets up the IPA algorithm tab by fetching or creating the IPA settings, binding a construct
 * property and a depth property to them, and reconciling the stored construct with the model's
 * latent names. buildForm shows both properties as combo boxes, followed by an indicator-scale
 * message and a view of every standard manifest variable's indicator details. validateSettings
 * flags the construct combo box whenever the bound construct is not a current latent name, and
 * observables lets that check react to changes in the construct.
 */
package com.solrirel.analysis.ipa;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.Depth;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.IpaAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.files.TextFlowFactory;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.components.integrity.IndicatorDetailsFormatter;
import com.solrirel.ui.components.integrity.IndicatorDetailsView;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.nativecheck.NativeChecker;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.scene.text.TextFlow;

public class IpaAlgorithmTab
        extends AbstractFxAlgorithmTab<IpaAlgorithmSettings> {
    /**
     * Reads and writes go straight through to the settings object via the getter and setter pairs
     * bound in createSettings.
     */
    private ObjectProperty<String> construct;
    private ObjectProperty<Depth> depth;
    private BoundComboBox<String> constructChoice;
    private String[] constructNames;

    public IpaAlgorithmTab() {
        super(AlgorithmPlugin.IPA);
    }

    @Override
    protected IpaAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext g) {
        // Newly created settings are stored back into the model file settings, so later edits made
        // through the bound properties persist.
        IpaAlgorithmSettings ipaAlgorithmSettings = settings.getIpaAlgorithmSettings();
        if (ipaAlgorithmSettings == null) {
            ipaAlgorithmSettings = new IpaAlgorithmSettings();
            settings.setIpaAlgorithmSettings(ipaAlgorithmSettings);
        }
        // Both validateSettings and buildForm read these names, so they depend on this method having run
        // first.
        this.constructNames = g.getGraphicModel().getLatentNames();
        // region BIND
        this.construct = SettingsBindingUtil.createProperty(ipaAlgorithmSettings::getConstruct, ipaAlgorithmSettings::setConstruct);
        this.depth = SettingsBindingUtil.createProperty(ipaAlgorithmSettings::getDepth, ipaAlgorithmSettings::setDepth);
        // endregion
        String s = construct.get();
        // drop a stored construct that no longer exists in the model
        if (s != null && Arrays.stream(constructNames).noneMatch(s2 -> s2.equals(s))) {
            construct.set(null);
        }
        // preselect the only construct when there is exactly one
        if (s == null && constructNames.length == 1) {
            construct.set(constructNames[0]);
        }
        return ipaAlgorithmSettings;
    }

    @Override
    protected void validateSettings(IpaAlgorithmSettings s, AnalysisContext ctx) {
        // The predicate reads construct on every evaluation and returns true when the value is
        // invalid. With names ["A", "B"], both null and "C" trigger the missing-construct message.
        addValidation(this.constructChoice, Messages.IpaAlgorithm_target_construct_missing, unused ->
                construct.get() == null || Arrays.stream(constructNames).noneMatch(s2 -> s2.equals(construct.get())));
    }

    @Override
    protected List<Observable> observables(IpaAlgorithmSettings settings) {
        // The construct is the only value that validateSettings checks, and it is the only property
        // listed here.
        return List.of(this.construct);
    }

    @Override
    protected void buildForm(FormGridBuilder tu, AnalysisContext ctx, IpaAlgorithmSettings settings) {
        // region FIELDS
        this.constructChoice = ControlFactory.boundComboBox(this.constructNames, this.construct);
        tu.addField(Messages.IpaAlgorithm_target_construct, ParameterKey.IPA_TARGET_CONSTRUCT, this.constructChoice, false);
        tu.addField(Messages.IpaAlgorithm_ipma_results, ParameterKey.IPA_IPMA_RESULTS, ControlFactory.boundComboBox(Depth.values(), this.depth), false);
        TextFlow flow = TextFlowFactory.createTextFlow(Messages.Algorithm_scale_info_message,
                () -> runDeferred(() -> Platform.runLater(() -> {
                    if (EditorManager.getInstance().hasUnsavedChanges()) {
                        Dialogs.DialogAnswer answer = Dialogs.confirm(Messages.CloseActiveEditorHandler_there_are_unsaved_changes_ff);
                        // YES saves before continuing, CANCEL abandons the whole action, and any
                        // other answer continues without saving.
                        switch (answer) {
                            case YES -> EditorManager.getInstance().save();
                            case CANCEL -> {
                                return;
                            }
                        }
                    }
                    // The data file is checked only after the active editor is closed, whether it
                    // was saved or not.
                    EditorManager.getInstance().closeActiveEditor();
                    NativeChecker.getInstance().check(ctx.getDataFile());
                }))
        );
        flow.setMinHeight(50.0);
        tu.addField(Messages.Algorithm_indicator_scales, ParameterKey.INDICATOR_SCALES, flow, false);
        // endregion
        // INDICATOR FLOW AREA
        List collect = ctx.getGraphicModel().getNodesOfTypes(ModelType.STANDARD_MANIFEST_VARIABLE).stream()
                .map(Node::getIndicatorDetails)
                .collect(Collectors.toList());
        IndicatorDetailsView fxIndicatorFlowArea = new IndicatorDetailsView(IndicatorDetailsFormatter.format(collect));
        tu.addWrappedRegion(fxIndicatorFlowArea);
    }
}
