/*
 * Fixed set of deprecated join choices: multiply or residuals.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum JoinOperation
        implements HumanReadableSettingsProvider {

    MULTIPLY, RESIDUALS

}
