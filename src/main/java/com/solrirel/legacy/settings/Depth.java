/*
 * A deprecated enumeration of two depth options, usable as human-readable settings.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum Depth implements HumanReadableSettingsProvider {
    ALLEXOGENOUS_LV,
    DIRECT_EXOGENOUS_LVS
}
