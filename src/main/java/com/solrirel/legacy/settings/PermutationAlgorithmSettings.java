/*
 * Holds deprecated permutation-test settings as a Lombok bean that Simple XML fills from
 * attributes and the required groupA and groupB elements. The field initializers give the values a
 * newly constructed object carries.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Equality and hash code cover the superclass fields as well as these, because callSuper is true.
 */
@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class PermutationAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    public static final String KEY = "permutation.settings";

    // how many samples
    @Attribute(name = "samples")
    private int samples = 1000;

    @Attribute(name = "testType")
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;

    // the desired significance level, e.g. 0.05
    @Attribute(name = "significanceLevel")
    private double significanceLevel = 0.05;

    @Attribute(name = "parallelProcessing")
    private boolean parallelProcessing = true;

    // first virtual group
    @Element(name = "groupA", type = VirtualGroup.class, required = true)
    private VirtualGroup groupA;

    // another group
    @Element(name = "groupB", type = VirtualGroup.class, required = true)
    private VirtualGroup groupB;

}
