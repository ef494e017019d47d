package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Describes which of the confidence interval methods should be used for bootstrapping.
 *
 */
@Deprecated
public enum ConfidenceIntervalMethodEnum implements HumanReadableSettingsProvider {

	/**
	 * Written by constant name through Simple XML; renaming any constant breaks reading existing
	 * settings.
	 */
	PERCENTILE_BC, STUDENT_T, PERCENTILE_BCA, DAVISION_HINKLEY
}
