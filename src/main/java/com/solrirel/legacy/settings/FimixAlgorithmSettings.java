package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

/**
 * Settings for the finite mixture segmentation analysis algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@Deprecated
public final class FimixAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    /**
     * The key of {@link FimixAlgorithmSettings}.
     */
    public static final String KEY = "fimix.settings";

    /**
     * The number of segments to be computed.
     */
    @Attribute(name = "segments")
    private int segments = 2;

    /**
     * The deprecated stop criterion, replaced by {@link FimixAlgorithmSettings#stopCriterium}.
     */
    @Deprecated
    @Attribute(name = "stopCriterion", required = false)
    private int stopCriterion = 5;

    /**
     * Switch to set the stop criteria.
     */
    @Attribute(name = "stopCriterium", required = false)
    private StopCriterium stopCriterium = null;

    /**
     * Sets the maximal number of iterations to be used.
     */
    @Attribute(name = "maxIterations")
    private int maxIterations = 5000;

    /**
     * Sets the number of repetitions to perform.
     */
    @Attribute(name = "repetitions")
    private int repetitions = 10;

    /**
     * Flag to indicate whether standardized or unstandardized results are desired.
     */
    @Attribute(name = "unstandardized")
    private boolean unstandardized = false;

    /**
     * The absolute term.
     */
    @Attribute(name = "aboluteTerm")
    private boolean absoluteTerm = false;

    /**
     * In case the {@link FimixAlgorithmSettings#stopCriterium} is not set this method is called to calculate the appropriate value depending on
     * stopCriterion, which is deprecated.
     */
    public void migrate() {
        // Acts only when stopCriterium is null. The field starts as null and stays so when loaded
        // settings do not contain it. An existing value is
        // never overwritten, so a second call changes nothing.
        if (stopCriterium == null) {
            // Maps the deprecated int stopCriterion, 5 by default, to the enum; the stored int is
            // left unchanged.
            stopCriterium = StopCriterium.getByValue(stopCriterion);
        }
    }
}
