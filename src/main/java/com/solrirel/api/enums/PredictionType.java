/*
 * Two kinds of prediction antecedents, direct and early; toString returns the translated label.
 */
package com.solrirel.api.enums;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum PredictionType {
	DIRECT,

	EARLY;

	/**
	 * toString depends on a non-null key, so each constant needs a case.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case DIRECT:
				return Messages.Predict_direct_antecedents;
			case EARLY:
				return Messages.Predict_early_antecedents;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
