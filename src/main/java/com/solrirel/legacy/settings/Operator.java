/*
 * Deprecated comparison operators, from equality through range checks like BETWEEN.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum Operator
        implements HumanReadableSettingsProvider {
    EQUALS, GREATER_THAN, LOWER_THAN, BETWEEN, NOT_BETWEEN, NOT_EQUAL

}
