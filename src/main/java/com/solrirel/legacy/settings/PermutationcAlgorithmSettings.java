/*
 * Adds only a KEY constant to AbstractAlgorithmSettings, so this final class's state and its
 * Lombok-generated equality come entirely from the superclass.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
@EqualsAndHashCode(callSuper = true)
@Data
public final class PermutationcAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    public static final String KEY = "permutationc.settings";
}
