/*
 * Deprecated choices for missing values, from none through EM.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum MissingValueAlgorithmEnum
        implements HumanReadableSettingsProvider {
    NONE, MEAN_REPLACEMENT, CASEWISE_DELETION, PAIRWISE_DELETION, NEAREST_NEIGHBOR, EM

}
