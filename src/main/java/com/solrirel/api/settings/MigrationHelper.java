/*
 * Maps an enum constant onto another enum type by matching constant names exactly, returning null
 * when the source is null or has no match.
 */
package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;

public class MigrationHelper implements HumanReadableSettingsProvider {

    public static <E extends Enum, F extends Enum> E migrateEnum(Class<E> toEnum, F fromEnumValue) {
        if (fromEnumValue != null) {
            for (Enum toEnumValue : toEnum.getEnumConstants()) {
                if (toEnumValue.name().equals(fromEnumValue.name())) {
                    return (E) toEnumValue;
                }
            }
        }
        return null;
    }
}
