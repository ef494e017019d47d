/*
 * Records summary facts about a data set as XML. The counts of indicators, cases and missing
 * values are attributes. Optional per-indicator details, a correlation matrix and named string
 * entries are elements. Lombok generates accessors, equality and toString.
 */
package com.solrirel.legacy.settings;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import com.solrirel.math.matrix.Matrix;
import com.solrirel.Settings;

@Deprecated
@Data
@Root
public class DataInformation implements Settings {
    @Attribute(name = "numberOfIndicators", required = true, empty = "0")
    private int numberOfIndicators;

    @Attribute(name = "numberOfCases", required = true, empty = "0")
    private int numberOfCases;

    @Attribute(name = "numberOfMissingValues", required = true, empty = "0")
    private int numberOfMissingValues;

    /**
     * Inline means each IndicatorInformation element sits directly under the root with no wrapping
     * list element; when the XML has none, the field stays null.
     */
    @ElementList(name = "indicatorInformation", type = IndicatorInformation.class, inline = true, required = false)
    private List<IndicatorInformation> indicatorInformation;

    @Element(name = "indicatorCorrelations", required = false)
    private Matrix indicatorCorrelations;

    @ElementMap(name = "boxplots", keyType = String.class, valueType = String.class, inline = true, required = false)
    private Map<String, String> boxplots;
}
