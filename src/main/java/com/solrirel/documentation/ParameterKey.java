package com.solrirel.documentation;

import com.solrirel.common.i18n.SupportedLocale;

import java.util.EnumMap;

/**
 * The parameters of the algorithm setup tabs whose labels open their documentation (see
 * FormGridBuilder). Labels come from the table {@code parameters} (see LabelLoader).
 */
public enum ParameterKey implements DescribedParameter {
	BOOTSTRAPPING_AMOUNT_OF_RESULTS, BOOTSTRAPPING_CONFIDENCE_INTERVAL_METHOD, BOOTSTRAPPING_SIGNIFICANCE_LEVEL,
	BOOTSTRAPPING_SUBSAMPLES, BOOTSTRAPPING_TEST_TYPE,
	CBSEM_CONSTRAINTS, CBSEM_MEAN_STRUCTURE, CBSEM_MGA_GROUPS, CBSEM_MGA_INVARIANCE_TEST_SETUP,
	CBSEM_MODEL_COMPARISON_MODEL, CBSEM_SPECIAL_ASSUMPTIONS, CBSEM_STRICT_INVARIANCE,
	FIMIX_ITERATIONS, FIMIX_REPETITIONS, FIMIX_SEGMENTS, FIMIX_STOP_CRITERION,
	INDICATOR_SCALES, IPA_IPMA_RESULTS, IPA_TARGET_CONSTRUCT,
	LOGIT_ITERATIONS, LOGIT_STOP_CRITERION,
	NCA_PERMUTATIONS, PROCESS_DATA_METRIC, REGRESSION_STANDARD_ERROR_TYPE, SEED, VARY_COPULA_BY_BINARY_CATEGORIES;

	/** Null until loadLabels runs; each call replaces the whole map. */
	private static EnumMap<ParameterKey, String> labels;

	/** The label in the loaded language; the constant's name before any labels are loaded. */
	@Override
	public String getLabel() {
		return labels != null ? labels.get(this) : name();
	}

	public static void loadLabels(SupportedLocale locale) {
		labels = LabelLoader.loadLabels("parameters", locale, ParameterKey::valueOf, values());
	}
}
