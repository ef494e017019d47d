/*
 * Deprecated two-way logical choice for settings: AND or OR.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum Logic
        implements HumanReadableSettingsProvider {
    AND, OR;
}
