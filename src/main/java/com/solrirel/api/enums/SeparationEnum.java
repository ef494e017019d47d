/*
 * Ways of separating data into segments, random assignment or FIMIX, each shown through a
 * translated label in toString.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum SeparationEnum implements HumanReadableSettingsProvider {
	RANDOM_CUT, FIMIX;

	public ITranslationKey getLabel() {
		switch (this) {
			case FIMIX:
				return Messages.AlgorithmDialog_fimix_segmentation;
			case RANDOM_CUT:
				return Messages.AlgorithmDialog_random_assignment;
		}
		// Reached only by a constant without a case; toString would then throw
		// NullPointerException.
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
