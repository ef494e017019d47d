package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * An enumeration representing escape signs.
 */
@Deprecated
public enum EscapeSign implements HumanReadableSettingsProvider {

    /**
     * The single quote '''.
     */
    SINGLE_QUOTE,
    /**
     * The double quote '"'.
     */
    DOUBLE_QUOTE,
    /**
     * no escape sign is provided.
     */
    NONE
}
