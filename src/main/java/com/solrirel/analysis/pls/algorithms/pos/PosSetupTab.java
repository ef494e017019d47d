package com.solrirel.analysis.pls.algorithms.pos;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.OptimizationCriterionEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.SeparationEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PosAlgorithmSettings;
import com.solrirel.api.settings.SettingsBindingUtil;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.calculationwizard.FormGridBuilder;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.Arrays;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

/**
 * The setup tab of the prediction-oriented segmentation. Its groups and seed type are the settings'
 * properties, which the FIMIX tab of the same run binds to (so this tab is set up first). The
 * target construct is required by the criteria of the target construct's R²; offered are the
 * endogenous constructs (those a path points to), the only ones the run accepts.
 */
public class PosSetupTab extends AbstractFxAlgorithmTab<PosAlgorithmSettings> {

    private IntegerProperty maxIterations;
    private ObjectProperty<SeparationEnum> initialSeparation;
    private ObjectProperty<String> localConstruct;
    private IntegerProperty searchDepth;
    private BooleanProperty changeAllInFirstRound;
    private ObjectProperty<OptimizationCriterionEnum> criterion;
    private BoundComboBox<String> constructChoice;
    private String[] constructNames;

    public PosSetupTab() {
        super(AlgorithmPlugin.POS);
    }

    @Override
    protected PosAlgorithmSettings createSettings(ModelFileSettings settings, AnalysisContext context) {
        PosAlgorithmSettings s = settings.getPosAlgorithmSettings();
        if (s == null) {
            s = new PosAlgorithmSettings();
            settings.setPosAlgorithmSettings(s);
        }
        constructNames = context.getGraphicModel().getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_LV).stream().map(Connection::getTarget)
                .filter(node -> node.isOfType(ModelType.LATENT_VARIABLE)).map(Node::getCaption).distinct().toArray(String[]::new);
        s.setGroupsProperty(SettingsBindingUtil.createIntProperty(s::getGroups, s::setGroups));
        s.setSeedTypeProperty(SettingsBindingUtil.createProperty(s::getSeedType, s::setSeedType));
        maxIterations = SettingsBindingUtil.createIntProperty(s::getMaxIterations, s::setMaxIterations);
        initialSeparation = SettingsBindingUtil.createProperty(s::getInitialSeparation, s::setInitialSeparation);
        localConstruct = SettingsBindingUtil.createProperty(s::getLocalConstruct, s::setLocalConstruct);
        searchDepth = SettingsBindingUtil.createIntProperty(s::getSearchDepth, s::setSearchDepth);
        changeAllInFirstRound = SettingsBindingUtil.createBooleanProperty(s::isChangeAllInFirstRound, s::setChangeAllInFirstRound);
        criterion = SettingsBindingUtil.createProperty(s::getOptimizationCriterion, s::setOptimizationCriterion);
        return s;
    }

    @Override
    protected void validateSettings(PosAlgorithmSettings s, AnalysisContext context) {
        addValidation(constructChoice, Messages.IpaAlgorithm_target_construct_missing, unused -> criterion.get().isTargetConstructRequired()
                && (localConstruct.get() == null || Arrays.stream(constructNames).noneMatch(localConstruct.get()::equals)));
    }

    @Override
    protected List<Observable> observables(PosAlgorithmSettings settings) {
        return List.of(localConstruct, criterion);
    }

    @Override
    protected void buildForm(FormGridBuilder gb, AnalysisContext context, PosAlgorithmSettings s) {
        constructChoice = ControlFactory.boundComboBox(constructNames, localConstruct);
        gb.addRow(Messages.common_groups, null, ControlFactory.integerSpinner(2, 100, 1, s.getGroupsProperty()), false);
        gb.addRow(Messages.PosAlgorithm_maximum_iterations, null, ControlFactory.integerSpinner(1, Integer.MAX_VALUE, 1, maxIterations), false);
        gb.addRow(Messages.PosAlgorithm_initial_separation, null, ControlFactory.boundComboBox(SeparationEnum.values(), initialSeparation), false);
        gb.addRow(Messages.PosAlgorithm_optimization_criterion, null, ControlFactory.boundComboBox(OptimizationCriterionEnum.values(), criterion), false);
        gb.addRow(Messages.PosAlgorithm_target_construct, null, constructChoice, false);
        gb.addRow(Messages.PosAlgorithm_search_depth, null, ControlFactory.integerSpinner(1, Integer.MAX_VALUE, 1, searchDepth), false);
        gb.addRow(Messages.UNTRANSLATED(""), null, ControlFactory.checkBox(changeAllInFirstRound, Messages.PosAlgorithm_use_pre_segmentation_in_the_first_round), false);
        gb.addRow(Messages.BootstrappingAlgorithm_random_number_generator, null,
                ControlFactory.boundComboBox(RandomSeedEnum.values(), s.getSeedTypeProperty()), false);
    }
}
