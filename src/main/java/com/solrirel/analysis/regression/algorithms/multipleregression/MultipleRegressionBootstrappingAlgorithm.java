package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.settings.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.MultipleRegressionAlgorithmSettings;
import com.solrirel.api.settings.MultipleRegressionBootstrappingAlgorithmSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.IndexSampler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Bootstrapping of a multiple regression: the regression is estimated on samples of the cases
 * drawn with replacement (case weights go with their cases); the spread of the samples'
 * unstandardized and standardized coefficients gives their standard deviations, t and p values and
 * confidence intervals, computed as PLS bootstrapping computes them.
 */
public class MultipleRegressionBootstrappingAlgorithm extends AbstractAlgorithm<RegressionInput, MultipleRegressionBootstrappingResult> {

	public MultipleRegressionBootstrappingAlgorithm() {
		super(AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING);
	}

	@Override
	protected MultipleRegressionBootstrappingResult computeResult(RegressionInput input, ModelFileSettings settings) {
		MultipleRegressionBootstrappingAlgorithmSettings s = settings.getMultipleRegressionBootstrappingAlgorithmSettings();
		MultipleRegressionAlgorithmSettings regression = settings.getMultipleRegressionAlgorithmSettings();
		boolean vary = regression.isVaryCopulaByBinaryCategories();
		MultipleRegressionResult full = MultipleRegressionAlgorithm.estimate(input, activeDataSet.getWeights(),
				regression.getStandardErrorType(), s.getTestType(), vary, false);
		Map<ITranslationKey, Matrix<String, String>> original = parameters(full);

				long[] seeds = input.createSeeds(s.getSeedType(), s.getSamples());
		int n = input.getRowCount();
		@SuppressWarnings("unchecked")
		Map<ITranslationKey, Matrix<String, String>>[] drawn = new Map[s.getSamples()];
		parallelProcess(Messages.BootstrappingAlgorithm_running_samples, s.getSamples(), s.isParallelProcessing(),
				i -> () -> estimate(input.withRows(IndexSampler.sampleIndices(seeds[i], n, n)), vary), (i, m) -> drawn[i] = m);
		List<Map<ITranslationKey, Matrix<String, String>>> estimates = new ArrayList<>();
		for (Map<ITranslationKey, Matrix<String, String>> m : drawn) {
			if (m != null) {
				estimates.add(m);
			}
		}
		MultipleRegressionBootstrappingResult result = new MultipleRegressionBootstrappingResult(full, s.getSamples() - estimates.size());
		if (!isActive() || estimates.size() < 2) {
			return result;
		}
		Map<ITranslationKey, double[][]> jackknife = new LinkedHashMap<>();
		if (s.getConfidenceIntervalMethod() == ConfidenceIntervalMethodEnum.PERCENTILE_BCA) {
			original.keySet().forEach(key -> jackknife.put(key, new double[n][]));
			for (int i = 0; i < n; i++) {
				int left = i;
				Map<ITranslationKey, Matrix<String, String>> m = estimate(input.withRows(IntStream.range(0, n).filter(r -> r != left).toArray()), vary);
				if (m != null) {
					m.forEach((key, row) -> jackknife.get(key)[left] = row.getRowValues(0));
				}
			}
		}
		BootstrappingAlgorithmSettings interval = new BootstrappingAlgorithmSettings();
		interval.setSignificanceLevel(s.getSignificanceLevel());
		interval.setTestType(s.getTestType());
		interval.setConfidenceIntervalMethod(s.getConfidenceIntervalMethod());
		for (Map.Entry<ITranslationKey, Matrix<String, String>> group : original.entrySet()) {
			Matrix<String, String> o = group.getValue();
			Matrix<String, String> values = new Matrix<>(IntStream.range(0, estimates.size()).mapToObj(Integer::toString).toList(),
					o.getColumnHeaders());
			for (int b = 0; b < estimates.size(); b++) {
				values.setRow(b, estimates.get(b).get(group.getKey()).getRowValues(0));
			}
			result.add(group.getKey(), BootstrappingAlgorithm.statistics(o, values, interval, n, jackknife.get(group.getKey())), values);
		}
		return result;
	}

	/** The coefficients of one sample; null when the sample cannot be estimated (e.g. a constant variable). */
	private static Map<ITranslationKey, Matrix<String, String>> estimate(RegressionInput sample, boolean vary) {
		try {
			return parameters(MultipleRegressionAlgorithm.estimate(sample, sample.getCaseWeights(), null, null, vary, true));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<ITranslationKey, Matrix<String, String>> parameters(MultipleRegressionResult r) {
		Map<ITranslationKey, Matrix<String, String>> result = new LinkedHashMap<>();
		result.put(Messages.MultipleRegressionAlgorithm_unstandardized_coefficients, r.coefficientRow(false));
		result.put(Messages.MultipleRegressionAlgorithm_standardized_coefficients, r.coefficientRow(true));
		return result;
	}

	@Override
	protected AbstractAlgorithmReport<RegressionInput, MultipleRegressionBootstrappingResult> buildReport(RegressionInput input,
			MultipleRegressionBootstrappingResult result, ModelFileSettings settings) {
		return new MultipleRegressionBootstrappingReport(activeDataSet, input, result, settings);
	}
}
