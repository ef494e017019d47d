package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.Matrix;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What regression bootstrapping gives: the regression on the full data and, for the unstandardized
 * and the standardized coefficients, the statistics table (coefficients x original, mean, standard
 * deviation, t, p, bias, interval bounds; columns as BootstrappingResult numbers them) and the
 * samples' estimates (samples x coefficients).
 */
@Getter
public class MultipleRegressionBootstrappingResult implements AnalysisResult {

	private final MultipleRegressionResult original;
	private final Map<ITranslationKey, Matrix<String, String>> statistics = new LinkedHashMap<>();
	private final Map<ITranslationKey, Matrix<String, String>> samples = new LinkedHashMap<>();
	private final int failedSamples;

	public MultipleRegressionBootstrappingResult(MultipleRegressionResult original, int failedSamples) {
		this.original = original;
		this.failedSamples = failedSamples;
	}

	void add(ITranslationKey group, Matrix<String, String> groupStatistics, Matrix<String, String> groupSamples) {
		statistics.put(group, groupStatistics);
		samples.put(group, groupSamples);
	}
}
