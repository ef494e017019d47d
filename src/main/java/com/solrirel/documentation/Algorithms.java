/*
 * Lists the analysis algorithms as described parameters whose display labels live in one shared
 * static map, which loadLabels must fill for a locale before getLabel is called.
 */
package com.solrirel.documentation;

import com.solrirel.common.i18n.SupportedLocale;

import java.util.Map;

public enum Algorithms implements DescribedParameter {
	BLINDFOLDING,
	BOOTSTRAPPING,
	BOOTSTRAPPINGC,
	CTAPLS,
	FIMIX,
	IPA,
	PLS,
	MODEL_COMPARISON,
	ORDPLS,
	ORDBOOTSTRAPPING,
	PLSC,
	PREDICT,
	POS,
	MGA,
	PERMUTATION,
	PROCESS,
	MULTIPLE_REGRESSION,
	MULTIPLE_REGRESSION_BOOTSTRAPPING,
	NECESSARY_CONDITION_ANALYSIS,
	NECESSARY_CONDITION_ANALYSIS_PERMUTATION,
	LOGISTIC_REGRESSION,
	CBSEM_BASIC,
	CBSEM_MGA,
	CBSEM_MEASUREMENT_INVARIANCE,
	CBSEM_MODELCOMPARISON,
	CBSEM_MGA_MODELCOMPARISON,
	CBSEM_BOOTSTRAPPING,
	GSCA_BASIC,
	GSCA_BOOTSTRAPPING,
	PLS_PCA,
	CBSEM_PCA;
	
	/**
	 * Shared by all constants; null until the first loadLabels call.
	 */
	static Map<Algorithms,String> labels;

	@Override
	public String getLabel() {
		// Throws NullPointerException if no labels were loaded yet; returns null for a constant
		// missing from the loaded map.
		return labels.get(this); 
	}
	
	// Loads the localized labels of all algorithms for the given locale
	public static void loadLabels(SupportedLocale locale) {
		// Reassigns the whole map, so loading another locale replaces every label at once.
		labels = LabelLoader.loadLabels("algorithms", locale, Algorithms::valueOf, values());
	}
	
}
