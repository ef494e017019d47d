/*
 * Lists the ways of handling missing values, from none through deletion to imputation.
 */
package com.solrirel.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum MissingValueTreatment implements Settings {
	NONE,
	MEAN_REPLACEMENT,
	CASEWISE_DELETION,
	PAIRWISE_DELETION,
	NEAREST_NEIGHBOR,
	EM
}
