/*
 * Target values built on sums of squared residuals, inner, outer or both, each with a translated
 * label that getDescription and toString both return.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum TargetValue implements HumanReadableSettingsProvider {
	QRI, QRA, QRAQRI;

	public String getDescription() {
		return getLabel().translation();
	}

	/**
	 * Each constant needs a case, since both callers dereference the key.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case QRA:
				return Messages.AlgorithmDialog_sum_of_squared_outer_residuals;
			case QRAQRI:
				return Messages.AlgorithmDialog_sum_of_squared_inner_and_outer_residuals;
			case QRI:
				return Messages.AlgorithmDialog_sum_of_squared_inner_residuals;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
