/*
 * Lists weighting schemes with translated labels, where toString shows the translation and
 * supportedSchemes returns the selectable subset.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum WeightingSchemesEnum implements HumanReadableSettingsProvider {

	@Deprecated
	CENTROID, FACTOR, PATH, PCA;
	
	public ITranslationKey getLabel() {
		switch (this) {
		case CENTROID:
			return Messages.AlgorithmDialog_centroid;
		case FACTOR:
			return Messages.AlgorithmDialog_factor;
		case PATH:
			return Messages.AlgorithmDialog_path;
		case PCA:
			return Messages.AlgorithmDialog_pca;
		default:
			return null;
		}
	}
	
	@Override
	public String toString() {
		return getLabel().translation();
	}
	
	/**
	 * Returns a fresh array on each call, leaving out the deprecated CENTROID, so callers may
	 * change it without affecting other callers.
	 */
	public static WeightingSchemesEnum[] supportedSchemes() {
		return new WeightingSchemesEnum[] { FACTOR, PATH, PCA };
	}
}
