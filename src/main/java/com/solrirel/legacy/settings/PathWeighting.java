/*
 * Deprecated path weighting choices: none, relative or absolute.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum PathWeighting
        implements HumanReadableSettingsProvider {
    NONE, RELATIVE, ABSOLUTE

}
