/*
 * Deprecated number locale choices: EN or DE, each with a NO_ZERO variant.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum NumberLocale
        implements HumanReadableSettingsProvider {
    EN, EN_NO_ZERO, DE, DE_NO_ZERO
}
