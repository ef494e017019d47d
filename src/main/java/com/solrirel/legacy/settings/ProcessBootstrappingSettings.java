/*
 * Holds bootstrapping settings as attributes of the root element settings.bootstrapping.process:
 * sample count, confidence interval method, significance level, test type and a
 * parallel-processing flag. Lombok supplies accessors and equality that includes the superclass,
 * while toString is written by hand.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.Settings;

@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
@Root(name = "settings.bootstrapping.process")
public final class ProcessBootstrappingSettings extends AbstractSettings implements Settings {

    private static final long serialVersionUID = 1L;

    public static final String KEY = "bootstrapping.settings.process";

    @Attribute(name = "samples")
    private int samples = 500;

    @Attribute(name = "confidenceIntervalMethod")
    private ConfidenceIntervalMethod confidenceIntervalMethod = ConfidenceIntervalMethod.PERCENTILE_BCA;

    /**
     * The defaults of 500 samples and 0.05 significance apply only to new instances; each
     * attribute is required when reading.
     */
    @Attribute(name = "significanceLevel")
    private double significanceLevel = 0.05d;

    @Attribute(name = "testType")
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
    
    @Attribute(name = "parallelProcessing")
    private boolean parallelProcessing = true;

    @Override
    public String toString() {
        // The label differs from the class name, and the values come from the getters rather than
        // the fields.
        return "ProcessBootstrappingAlgorithmSettings(samples=" + getSamples() + ", confidenceIntervalMethod="
                + getConfidenceIntervalMethod() + ", significanceLevel=" + getSignificanceLevel() + ", testType="
                + getTestType() + ", parallelProcessing=" + isParallelProcessing() + ")";
    }
}
