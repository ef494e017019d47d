/*
 * Standard error variants for multiple regression, normal or heteroskedasticity-consistent HC3 and
 * HC4, shown through translated labels in toString.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum StandardErrorTypeEnum implements HumanReadableSettingsProvider {
	NORMAL, HC3, HC4;

	/**
	 * Every constant needs a case, since toString calls translation on the returned key.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case HC3:
				return Messages.MultipleRegressionAlgorithm_heteroskedasticity_consistent_standard_errors_hc3;
			case HC4:
				return Messages.MultipleRegressionAlgorithm_heteroskedasticity_consistent_standard_errors_hc4;
			case NORMAL:
				return Messages.MultipleRegressionAlgorithm_normal_standard_errors;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
