/*
 * Deprecated optimization criteria, each a sum of R squares, plain or weighted, over all or some.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum OptimizationCriterionEnum
        implements HumanReadableSettingsProvider {

    SUM_OF_ALL_R_SQUARES, SUM_OF_R_SQUARES, SUM_OF_ALL_WEIGHTED_R_SQUARES, SUM_OF_WEIGHTED_R_SQUARES


}
