/*
 * Holds per-indicator summary statistics as an XML-bound bean. Lombok generates the no-argument
 * constructor, accessors, equals, hashCode and toString. Reading fails when a required attribute
 * is missing, while optional attributes that are absent keep their field defaults.
 */
package com.solrirel.legacy.settings;

import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
@NoArgsConstructor
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class IndicatorInformation implements HumanReadableSettingsProvider {

    public static final String INDEX = "index";
    public static final String NAME = "name";

    /**
     * The attribute names come from the public INDEX and NAME constants, so the XML name and the
     * constant cannot drift apart.
     */
    @Attribute(name = INDEX, required = true, empty = "0")
    private int index;

    @Attribute(name = NAME, required = true, empty = "null")
    private String name;

    @Attribute(name = "mean", required = true, empty = "0")
    private Double mean;

    /**
     * The four optional shape statistics start at -1, and that value stays when the XML omits
     * them.
     */
    @Attribute(name = "kurtosis", required = false)
    private Double kurtosis = -1D;

    @Attribute(name = "skewNess", required = false)
    private Double skewNess = -1D;

    @Attribute(name = "median", required = false)
    private Double median = -1D;

    @Attribute(name = "standardDeviation", required = false)
    private Double standardDeviation = -1D;

    @Attribute(name = "numberOfRecords", required = true, empty = "0")
    private Integer numberOfRecords;

    @Attribute(name = "numberOfMissingValues", required = true, empty = "0")
    private Integer numberOfMissingValues;

    @Attribute(name = "lowestValue", required = true, empty = "0")
    private Double lowestValue;

    @Attribute(name = "highestValue", required = true, empty = "0")
    private Double highestValue;

    /**
     * Unique values are written inline, each entry directly under the parent element, and the set
     * may be absent.
     */
    @ElementList(name = "uniqueValues", type = String.class, inline = true, required = false)
    private Set<String> uniqueValues;

    @Attribute(name = "numberOfStrings", required = true, empty = "0")
    private Integer numberOfStrings;

    @ElementList(name = "errors", required = false, empty = true)
    private List<String> errors;

}
