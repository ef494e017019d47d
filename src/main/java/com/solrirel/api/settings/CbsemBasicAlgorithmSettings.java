/*
 * Holds the configuration of the basic CBSEM estimation and renders it as a translated settings
 * table through SettingsToStringBuilder. The configuration covers an iteration cap, two stop
 * criteria, starting-value handling, mean structure and implied correlation and variance options.
 * Lombok @Data generates accessors, equals, hashCode and toString, and callSuper makes equality
 * also compare the superclass state. Transient fields are skipped by Java serialization and by
 * Lombok's equals and hashCode. getHumanReadableSettings always emits five general lines, and adds
 * four model-specific lines only for the CBSEM_BASIC and CBSEM_MGA plugins.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.MeanStructureStrategy;
import com.solrirel.api.enums.StartingValueStrategy;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the basic CBSEM algorithm
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CbsemBasicAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    private transient ChinResultAmountEnum bootstrappingAmount;
    private StartingValueStrategy startingValueStrategy = StartingValueStrategy.DEFAULT;
    private MeanStructureStrategy meanStructureStrategy = MeanStructureStrategy.OFF;
    private boolean implyLatentVariableCorrelations = false;
    private boolean implyCausalIndicatorVarianceOfOne = false;
    private boolean implyCausalIndicatorCorrelationsPerConstruct = false;
    private boolean applyConfiguredStartValues = true;
    private int maximumIterations = 1000;
    private StopCriterium epsilon = StopCriterium.TEN_HIGH_MINUS_6;
    private StopCriterium delta = StopCriterium.TEN_HIGH_MINUS_9;

    /**
     * Marked transient so it is not stored with the algorithm settings
     */
    private transient BooleanProperty meanStructureMandatory = new SimpleBooleanProperty(false);

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_cbsem_basic.translation());

        builder.addLine(Messages.CbsemBasicAlgorithm_max_iterations.translation(), maximumIterations);
        // epsilon and delta are passed as enum objects, while the strategy on the next line is
        // passed as its toString text, so how each appears depends on the builder's addLine
        // overloads.
        builder.addLine(Messages.CbsemBasicAlgorithm_epsilon.translation(), epsilon);
        builder.addLine(Messages.CbsemBasicAlgorithm_delta.translation(), delta);
        builder.addLine(Messages.CbsemBasicAlgorithm_starting_value_strategy.translation(), startingValueStrategy.toString());
        builder.addLine(Messages.CbsemBasicAlgorithm_apply_configured_starting_values.translation(), applyConfiguredStartValues);

        // Set.of builds a fresh two-element immutable set on each call, and its contains throws
        // NullPointerException for a null plugin. For any other plugin, such as a bootstrapping
        // one, the report shows only the five general lines.
        if (Set.of(AlgorithmPlugin.CBSEM_BASIC, AlgorithmPlugin.CBSEM_MGA).contains(plugin)) {
            builder.addLine(Messages.CbsemBasicAlgorithm_imply_lv_correlations.translation(), implyLatentVariableCorrelations);
            builder.addLine(Messages.CbsemBasicAlgorithm_imply_causal_indicator_correlations_ff.translation(), implyCausalIndicatorCorrelationsPerConstruct);
            builder.addLine(Messages.CbsemBasicAlgorithm_imply_causal_indicator_variance_ff.translation(), implyCausalIndicatorVarianceOfOne);
            // The mean structure is shown through its translated label, so it is localized, unlike
            // startingValueStrategy, which is shown through toString.
            builder.addLine(Messages.CbsemBasicAlgorithm_mean_structure.translation(), meanStructureStrategy.getLabel().translation());
        }

        // create turns the collected title and lines into the returned HeaderMatrix.
        return builder.create();
    }
}
