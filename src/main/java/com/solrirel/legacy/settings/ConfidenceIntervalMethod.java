/*
 * Lists the confidence interval methods a settings object can select; the constants carry no data.
 */
package com.solrirel.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum ConfidenceIntervalMethod implements Settings {
	PERCENTILE_BC,
	STUDENT_T,
	PERCENTILE_BCA
}
