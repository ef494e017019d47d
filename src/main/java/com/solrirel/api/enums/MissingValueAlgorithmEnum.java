/*
 * Ways of handling missing values. toString returns the translated label from getLabel.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum MissingValueAlgorithmEnum implements HumanReadableSettingsProvider {
	NONE, MEAN_REPLACEMENT, CASEWISE_DELETION, PAIRWISE_DELETION; 
	
	@Override
	public String toString() {
		return getLabel().translation();
	}
	

	public ITranslationKey getLabel() {
		switch(this) {
		case NONE:
			return Messages.AlgorithmDialog_none;
		case MEAN_REPLACEMENT:
			return Messages.AlgorithmDialog_mean_replacement;
		case CASEWISE_DELETION:
			return Messages.AlgorithmDialog_casewise_deletion;
		case PAIRWISE_DELETION:
			return Messages.AlgorithmDialog_pairwise_deletion;	
		default:
			return null;
		}
	}
	
	/**
	 * Builds a new fixed array on each call listing all four constants in declaration order.
	 * Unlike values(), this list does not grow on its own when a constant is added.
	 */
	public static MissingValueAlgorithmEnum[] releasedAlgorithms() {
		return new MissingValueAlgorithmEnum[] {NONE, MEAN_REPLACEMENT, CASEWISE_DELETION, PAIRWISE_DELETION};
	}

}
