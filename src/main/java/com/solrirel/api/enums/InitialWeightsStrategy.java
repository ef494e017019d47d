/*
 * Choices for the starting weights. toString returns the translated label, so a constant can be
 * shown directly wherever its string form is used.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum InitialWeightsStrategy implements HumanReadableSettingsProvider {	
	/**
	 * LOHMOELLER is deprecated but still has a case in getLabel, so toString still works for it.
	 */
	DEFAULT, @Deprecated LOHMOELLER,INDIVIDUAL;
	
	@Override
	public String toString() {
		return getLabel().translation();
	}
	
	public ITranslationKey getLabel() {
		switch(this) {
		case DEFAULT:
			return Messages.AlgorithmDialog_default;
		case INDIVIDUAL:
			return Messages.AlgorithmDialog_individual;
		case LOHMOELLER:
			return Messages.AlgorithmDialog_lohmoeller_scheme;
		default:
			return null;
		}
	}
}
