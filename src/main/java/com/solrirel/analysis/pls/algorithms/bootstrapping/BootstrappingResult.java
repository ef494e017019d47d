package com.solrirel.analysis.pls.algorithms.bootstrapping;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.Matrix;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * What bootstrapping gives: the estimation on the full data, and per group of parameters (path
 * coefficients, outer weights …) a table of the parameters (rows) with their original estimate,
 * sample mean, standard deviation, t statistic, p value, bias and confidence interval (columns),
 * and the estimates of each sample (samples x parameters).
 */
@Getter
public class BootstrappingResult implements AnalysisResult {

	public static final int ORIGINAL = 0, MEAN = 1, STANDARD_DEVIATION = 2, T_STATISTIC = 3, P_VALUE = 4, BIAS = 5,
			LOWER = 6, UPPER = 7;

	private final PlsResult original;
	private final Map<ITranslationKey, Matrix<String, String>> statistics = new LinkedHashMap<>();
	private final Map<ITranslationKey, Matrix<String, String>> samples = new LinkedHashMap<>();
	private final int failedSamples;

	public BootstrappingResult(PlsResult original, int failedSamples) {
		this.original = original;
		this.failedSamples = failedSamples;
	}

	void add(ITranslationKey group, Matrix<String, String> groupStatistics, Matrix<String, String> groupSamples) {
		statistics.put(group, groupStatistics);
		samples.put(group, groupSamples);
	}
}
