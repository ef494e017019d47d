/*
 * Holds one deprecated PLSc flag as a Lombok bean mapped to the plsc.settings XML root.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * With no strict = false, Simple XML's default strict mode rejects input that carries attributes
 * or elements this class does not map.
 */
@Deprecated
@Root(name = "plsc.settings")
@EqualsAndHashCode(callSuper = true)
@Data
public class PlscAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    public static final String KEY = "plsc.settings";

    @Attribute(name = "connectAllLVsforInitialCalculation")
    private boolean connectAllLVsforInitialCalculation;

}
