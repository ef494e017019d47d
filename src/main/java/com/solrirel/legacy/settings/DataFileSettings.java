/*
 * Holds the settings of one data file, read from and written to XML through Simple XML
 * annotations. The separator, missing-value marker, escape sign and number locale are optional
 * attributes, and the group model and free text are optional child elements. Unknown XML content
 * is ignored. Lombok generates the accessors, and its equality and hash code include the
 * superclass fields.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Information of a data file.
 */
@Data
@Root(name = "DataFileSettings", strict = false)
@EqualsAndHashCode(callSuper = true)
@Deprecated
public class DataFileSettings extends AbstractSettings implements HumanReadableSettingsProvider {

    public final static double MISSING_VALUE_PLACEHOLDER  = -999D;

    /**
     * The four attributes are optional and start as null, so null means the file gave no value.
     */
    @Attribute(name = "separator", required = false, empty = "null")
    private SeparatorSign separator = null;

    @Attribute(name = "missingValue", required = false, empty = "null")
    private String missingValue = null;

    @Attribute(name = "escapeSign", required = false, empty = "null")
    private EscapeSign escapeSign = null;

    @Attribute(name = "locale", required = false, empty = "null")
    private NumberLocale locale = null;

    /**
     * The group model selected.
     */
    @Element(name = "groupModel", required = false)
    private GroupModel groupModel = new GroupModel();

    /**
     * Starts as an empty string rather than null, so an absent text element yields "".
     */
    @Element(name = "text", required = false)
    private String text = "";

    /**
     * Simple XML builds the object through this no-argument constructor before filling in the
     * fields.
     */
    public DataFileSettings() {};

}
