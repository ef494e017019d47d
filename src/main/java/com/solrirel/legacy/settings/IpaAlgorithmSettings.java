/*
 * Adds a construct name, optional ranges and a depth to the inherited algorithm settings, all
 * bound to XML. Equality also compares the superclass fields.
 */
package com.solrirel.legacy.settings;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class IpaAlgorithmSettings extends AbstractAlgorithmSettings
        implements HumanReadableSettingsProvider {

    public static final String KEY = "ipa.settings";
    @ElementList(name = "ranges", required = false, type = Range.class)
    private List<Range> ranges;
    @Attribute(name = "construct")
    private String construct;
    /**
     * New objects start with ALLEXOGENOUS_LV. Like construct, this attribute is required, so
     * reading XML without it fails.
     */
    @Attribute(name = "depth")
    private Depth depth = Depth.ALLEXOGENOUS_LV;

}
