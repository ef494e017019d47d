/*
 * Weighting scheme choices whose display text is the translated label mapped to each constant.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum WeightingSchemesEnum implements HumanReadableSettingsProvider {
	CENTROID, FACTOR, PATH;

	public ITranslationKey getLabel() {
		switch (this) {
			case CENTROID:
				return Messages.AlgorithmDialog_centroid;
			case FACTOR:
				return Messages.AlgorithmDialog_factor;
			case PATH:
				return Messages.AlgorithmDialog_path;
			default:
				// Each current constant has a case above, so null comes back only for a constant
				// without one.
				return null;
		}
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
