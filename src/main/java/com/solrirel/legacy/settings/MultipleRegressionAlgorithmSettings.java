/*
 * Binds multiple regression options to an XML root element named the same as KEY. It adds an
 * intercept flag, a significance level and a test type to the inherited settings, and equality
 * includes superclass fields.
 */
package com.solrirel.legacy.settings;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.HumanReadableSettingsProvider;

@Getter
@Setter
@ToString
@Root(name = "multipleregression.settings")
@EqualsAndHashCode(callSuper = true)
@Deprecated
public class MultipleRegressionAlgorithmSettings extends AbstractAlgorithmSettings
        implements HumanReadableSettingsProvider {

    public static final String KEY = "multipleregression.settings";


    /**
     * New objects default to an intercept, a 0.05 significance level and a two-tailed test. All
     * three attributes are required when read.
     */
    @Attribute(name = "withIntercept")
    private boolean withIntercept = true;

    @Attribute(name = "significanceLevel")
    private double significanceLevel = 0.05d;

    @Attribute(name = "testType")
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;

}
