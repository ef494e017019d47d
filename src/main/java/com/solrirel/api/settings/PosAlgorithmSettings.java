/*
 * Holds the configuration of the prediction-oriented segmentation run as Lombok-generated bean
 * properties, renders it as a translated two-column table for reports, and builds an instance from
 * the legacy settings class. The defaults set in the field initializers remain whenever
 * migrateFrom gets null or leaves a field untouched.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.OptimizationCriterionEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.SeparationEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the "Prediction-Oriented Segmentation" algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PosAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    private int groups = 2;
    private int maxIterations = 1000;
    private SeparationEnum initialSeparation = SeparationEnum.RANDOM_CUT;
    private String localConstruct;
    private int searchDepth = 1000;
    private boolean changeAllInFirstRound;
    private OptimizationCriterionEnum optimizationCriterion = OptimizationCriterionEnum.SUM_OF_ALL_R_SQUARES;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    /**
     * These fields are transient, so Java serialization skips these JavaFX properties, and Lombok
     * leaves transient fields out of the generated equals and hashCode. They start null, and
     * nothing in this class links them to groups or seedType.
     */
    private transient IntegerProperty groupsProperty;
    private transient ObjectProperty<RandomSeedEnum> seedTypeProperty;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        // Rows are added in a fixed order, which is the order they appear in the report;
        // localConstruct and the two JavaFX properties are not listed.
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_prediction_oriented_segmentations_pos.translation());
        builder.addLine(Messages.common_groups.translation(), groups);
        builder.addLine(Messages.PosAlgorithm_maximum_iterations.translation(), maxIterations);
        builder.addLine(Messages.PosAlgorithm_initial_separation.translation(), this.initialSeparation.getLabel());
        builder.addLine(Messages.PosAlgorithm_optimization_criterion.translation(), this.optimizationCriterion.toString());
        builder.addLine(Messages.PosAlgorithm_search_depth.translation(), searchDepth);
        builder.addLine(Messages.PosAlgorithm_use_pre_segmentation_in_the_first_round.translation(), changeAllInFirstRound);
        builder.addLine(Messages.Report_seed.translation(), seedType.toString());
        return builder.create();
    }

    /**
     * Copy the settings from a legacy settings object.
     *
     * @param old The old legacy settings object.
     * @return The new settings
     */
    public static PosAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.PosAlgorithmSettings old) {
        PosAlgorithmSettings self = new PosAlgorithmSettings();
        // A null legacy object yields an instance with all defaults, such as two groups and 1000
        // iterations, instead of null.
        if (old == null) return self;

        // migrate runs before the specific setters; seedType is never set here, so migrated
        // settings keep the FIXED default.
        migrate(self, old);
        self.setGroups(old.getGroups());
        self.setMaxIterations(old.getMaxIterations());
        self.setInitialSeparation(MigrationHelper.migrateEnum(SeparationEnum.class, old.getInitialSeparation()));
        self.setLocalConstruct(old.getLocalConstruct());
        self.setSearchDepth(old.getSearchDepth());
        self.setChangeAllInFirstRound(old.isChangeAllInFirstRound());
        self.setOptimizationCriterion(MigrationHelper.migrateEnum(OptimizationCriterionEnum.class, old.getOptimizationCriterion()));
        return self;
    }
}
