/*
 * A deprecated enumeration of two data metric constants, usable as human-readable settings.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum DataMetricEnum implements HumanReadableSettingsProvider {
	DATA_METRIC_1,
	DATA_METRIC_4
}
