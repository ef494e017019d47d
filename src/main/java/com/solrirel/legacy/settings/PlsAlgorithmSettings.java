/*
 * Holds deprecated PLS settings mapped from XML. migrate() fills the newer stopCriterium and
 * initialWeightsStrategy fields from the deprecated stopCriterion, useLohmoellerMissingValueStyle
 * and initialWeights values, so it belongs after loading and before the newer fields are read.
 */
package com.solrirel.legacy.settings;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * strict = false makes Simple XML skip attributes and elements in the input that this class does
 * not map, so files with extra content still load.
 */
@Deprecated
@Root(name = "pls.settings", strict = false)
@EqualsAndHashCode(callSuper = true)
@Data
public class PlsAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    public static final String KEY = "pls.settings";

    @Attribute(name = "weightingScheme")
    private WeightingSchemesEnum weightingScheme = WeightingSchemesEnum.PATH;

    @Attribute(name = "dataMetric")
    private DataMetricEnum dataMetric = DataMetricEnum.DATA_METRIC_1;

    @Attribute(name = "maxIterations")
    private int maxIterations;

    @Deprecated
    @Attribute(name = "stopCriterion")
    private int stopCriterion;

    @Deprecated
    @Attribute(name = "useLohmoellerMissingValueStyle")
    private boolean useLohmoellerMissingValueStyle;

    @ElementList(name = "initialWeights", required = false, type = InitialWeight.class)
    private List<InitialWeight> initialWeights;

    @Attribute(name = "stopCriterium", required = false)
    private StopCriterium stopCriterium = null;

    @Attribute(name = "initialWeightsStrategy", required = false)
    private InitialWeightsStrategy initialWeightsStrategy = InitialWeightsStrategy.INDIVIDUAL;

    /**
     * Derives missing settings from the deprecated attributes.
     */
    public void migrate() {
        // The field starts as null and stays so when loaded settings do not contain it.
        if (stopCriterium == null) {
            stopCriterium = StopCriterium.getByValue(stopCriterion);
        }
        if (initialWeightsStrategy == null) {
            // The deprecated flag takes precedence, and the weights are not inspected when it is
            // set.
            if (useLohmoellerMissingValueStyle) {
                initialWeightsStrategy = InitialWeightsStrategy.LOHMOELLER;
            } else {
                // Any weight other than exactly 1.0 selects INDIVIDUAL: for weights 1.0 and 0.5
                // the count is 1, giving INDIVIDUAL, while all-1.0 weights or an empty list count
                // 0 and give DEFAULT.
                initialWeightsStrategy = initialWeights.stream().filter(iw -> iw.getWeight() != 1.0d).count() > 0 ? InitialWeightsStrategy.INDIVIDUAL : InitialWeightsStrategy.DEFAULT;
            }
        }

    }

}
