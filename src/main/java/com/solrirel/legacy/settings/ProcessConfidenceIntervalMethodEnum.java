/*
 * Legacy choices of confidence interval method for process bootstrapping settings.
 */
package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

@Deprecated
public enum ProcessConfidenceIntervalMethodEnum implements LegacyElement {
	PERCENTILE_BC,
	STUDENT_T,
	PERCENTILE_BCA;
}
