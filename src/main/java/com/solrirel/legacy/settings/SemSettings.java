/*
 * Holds two XML attribute settings, a sink name and a flag for whether to use it; the hand-written
 * toString takes the place of the one Lombok would generate.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

import com.solrirel.Settings;

@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class SemSettings extends AbstractSettings implements Settings {

    public static final String KEY = "sem.settings";

    @Attribute(name = "sink")
    private String sink;

    @Attribute(name = "useSink")
    private boolean useSink;

    @Override
    public String toString() {
        // Prints only these two fields, leaving out any state from AbstractSettings.
        return "SemAlgorithmSetttings(sink=" + getSink() + ", useSink=" + isUseSink() + ")";
    }
}
