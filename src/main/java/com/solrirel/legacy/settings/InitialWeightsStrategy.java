/*
 * Fixed choices for initial weights: default, Lohmoeller or individual.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum InitialWeightsStrategy
        implements HumanReadableSettingsProvider {
    DEFAULT, LOHMOELLER, INDIVIDUAL
}
