/*
 * Weighting modes for a measurement model, each with a short display code and a translation key;
 * getDescription turns the key into text.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum MeasurementModelWeightingMode implements HumanReadableSettingsProvider {
	/**
	 * The display codes are A, B, S and P. AUTOMATIC has no code, so getDisplayValue returns null
	 * for it.
	 */
	AUTOMATIC(null), MODE_A("A"), MODE_B("B"), SUMSCORES("S"), PREDEFINED("P");
	
	private final String displayValue;
	
	/**
	 * Looks up a constant by its exact name and returns null for an unknown or null name, where
	 * valueOf would throw.
	 */
	public static MeasurementModelWeightingMode find(String name) {
		for(MeasurementModelWeightingMode mmwm: MeasurementModelWeightingMode.values()) {
			if(mmwm.name().equals(name)) {
				return mmwm;
			}
		}
		return null;
	}
	
	private MeasurementModelWeightingMode(String displayValue) {
		this.displayValue = displayValue;
	}
	
	/**
	 * Returns an empty string if no key is found; the switch returns a key for every current
	 * constant.
	 */
	public String getDescription() {
		ITranslationKey translationKey = getTranslationKey();
		return (translationKey!=null)?translationKey.translation():"";
	}
	
	public String getDisplayValue() {
		return displayValue;
	}

	@Override
	public ITranslationKey getTranslationKey() {
		switch(this) {
		case AUTOMATIC: {
			return Messages.AlgorithmDialog_automatic;
			}
		case MODE_A: {
			return Messages.AlgorithmDialog_mode_a;
			}
		case MODE_B: {
			return Messages.AlgorithmDialog_mode_b;
			}
		case PREDEFINED: {
			return Messages.AlgorithmDialog_pre_defined;
			}
		case SUMSCORES: {
			return Messages.AlgorithmDialog_equal_weights;
			}
		default: {
				return null;
			}
		}
	}
}
