/*
 * Holds a single integer setting, omissionDistance, kept as an XML attribute by Simple XML, with
 * Lombok generating accessors and equality that includes the superclass.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

import com.solrirel.Settings;

@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public final class BlindfoldingSettings extends AbstractSettings implements Settings {

    public static final String KEY = "blindfolding.settings";

    @Attribute(name = "omissionDistance")
    private int omissionDistance = 7;

}
