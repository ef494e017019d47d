/*
 * Standardization choices with a flag set only for STANDARDIZED; Lombok generates the private
 * constructor and an isStandardized getter.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum StandardizationOption implements HumanReadableSettingsProvider {
	STANDARDIZED(true), UNSTANDARDIZED(false), MEANCENTERED(false);

	/**
	 * False for MEANCENTERED as well as UNSTANDARDIZED, so it marks full standardization, not mere
	 * centering.
	 */
	private boolean standardized;

	public ITranslationKey getLabel() {
		switch (this) {
			case STANDARDIZED:
				return Messages.AlgorithmDialog_standardized;
			case UNSTANDARDIZED:
				return Messages.AlgorithmDialog_unstandardized;
			case MEANCENTERED:
				return Messages.AlgorithmDialog_mean_centered;

			// Unreachable for the current constants; a new one would get null here and toString
			// would throw.
			default:
				return null;
		}
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
