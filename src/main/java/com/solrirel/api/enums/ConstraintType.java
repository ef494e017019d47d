/*
 * Names four constraint kinds as plain constants with no data or label.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;

public enum ConstraintType implements HumanReadableSettingsProvider {
    // TODO: Translation keys?
    VARIANCE, FIX, VAR, START_VALUE;
}
