/*
 * Scaling metrics for process data whose getLabel translates at once and returns a String, which
 * toString passes through unchanged.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.Messages;

public enum ProcessDataMetricEnum implements HumanReadableSettingsProvider {
	UNSTANDARDIZED, MEANCENTERED, STANDARDIZED;

	public String getLabel() {
		switch (this) {
			case UNSTANDARDIZED:
				return Messages.ConfigurationDialog_unstandardized.translation();
			case MEANCENTERED:
				return Messages.ConfigurationDialog_mean_centered.translation();
			case STANDARDIZED:
				return Messages.ConfigurationDialog_standardized.translation();
		}
		// A constant without a case gets an empty label instead of null.
		return "";
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
