/*
 * Kinds of measurement model. determine classifies a model from its counts of reflective and
 * formative latent variables, getDescription gives translated text, and invert swaps the two pure
 * kinds.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.Messages;

public enum MeasurementModelType implements HumanReadableSettingsProvider {
	FORMATIVE, REFLECTIVE, MIXED;
	
	
	public static MeasurementModelType[] All() {
		return MeasurementModelType.values();
	}
	
	/**
	 * A positive formative count chooses MIXED if the reflective count is also positive, and
	 * FORMATIVE otherwise. Without formative variables, a positive reflective count gives
	 * REFLECTIVE. For example, (3, 2) gives MIXED, (0, 2) gives FORMATIVE, and (0, 0) gives null.
	 */
	public static MeasurementModelType determine(long numberOfReflectiveLatentVariables, long numberOfFormativeLatentVariables) {
		if(numberOfFormativeLatentVariables > 0) {
			return (numberOfReflectiveLatentVariables > 0)?
					MIXED:
					FORMATIVE;
		}
		else {
			if(numberOfReflectiveLatentVariables > 0) {
				return REFLECTIVE;
			}
		}
		
		return null;		
	}
	
	

	public static MeasurementModelType[] WithoutMixed() {
		return new MeasurementModelType[] {FORMATIVE, REFLECTIVE};
	}

	public String getDescription() {
		switch(this) {
		case FORMATIVE:
			return Messages.PathmodelEditor_formative.translation();
		case REFLECTIVE:
			return Messages.PathModelEditor_reflective.translation();
		case MIXED:
			return Messages.PathModelEditor_mixed.translation();
		default:
			return null;
		}
	}
	
	/**
	 * MIXED maps to itself, so applying invert twice returns the starting constant for every
	 * value.
	 */
	public MeasurementModelType invert() {
		switch(this) {
		case FORMATIVE:
			return REFLECTIVE;
		case REFLECTIVE:
			return FORMATIVE;
		case MIXED:
			return MIXED;
		default:
			throw new IllegalArgumentException();
		}
	}
}
