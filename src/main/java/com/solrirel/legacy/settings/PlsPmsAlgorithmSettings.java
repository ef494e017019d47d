/*
 * Holds deprecated PLS-PMS settings as XML attributes, each required on load because none sets
 * required = false. nrOfGroups starts at 2, and every other field starts at zero or null until it
 * is set.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class PlsPmsAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    public static final String KEY = "plspms.settings";

    // number of groups
    @Attribute(name = "nrOfGroups")
    private int nrOfGroups = 2;

    // number of individuals
    @Attribute(name = "nrOfIndividuals")
    private int nrOfIndividuals;

    // stopping criterion of the first stage
    @Attribute(name = "stopCriterionStage1")
    private int stopCriterionStage1;

    @Attribute(name = "stopCriterionDetImpr")
    private int stopCriterionDetImpr;

    // stopping criterion of the second stage
    @Attribute(name = "stopCriterionStage2")
    private int stopCriterionStage2;

    // probability for crossover
    @Attribute(name = "probabilityForCrossover")
    private int probabilityForCrossover;

    // probability for mutation
    @Attribute(name = "probabilityForMutation")
    private int probabilityForMutation;

    // probability for reproduction
    @Attribute(name = "probabilityForReproduction")
    private int probabilityForReproduction;

    /**
     * Like the other probability fields this is an int, so it can only store a whole number.
     */
    @Attribute(name = "probabilityForMutationGenTransformation")
    private int probabilityForMutationGenTransformation;

    /**
     * Because TargetValue is mapped as an attribute, Simple XML must convert it to and from a
     * single string.
     */
    @Attribute(name = "targetValue")
    private TargetValue targetValue;

    @Attribute(name = "nrOfAutoselectFittest")
    private int nrOfAutoselectFittest;

    @Attribute(name = "lowerBoundStart")
    private int lowerBoundStart;

    @Attribute(name = "lowerBoundStop")
    private int lowerBoundStop;
}
