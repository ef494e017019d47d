package com.solrirel.math.statistics;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Case-wise losses of cross-validated prediction errors (cases x indicators, one row per case and
 * repetition, the row header naming the case). A case's loss is its squared error, averaged over
 * the indicators asked for and over the repetitions in which it was predicted; missing errors are
 * left out. The losses come in the order in which the cases first appear.
 */
public final class PredictionLosses {

	private PredictionLosses() {
	}

	/** The loss of each case on the indicators of one construct. */
	public static double[] residuals(Matrix<String, IManifestVariable> errors, ILatentVariable construct,
			List<IManifestVariable> indicators, AnalysisOptions options) {
		assert !indicators.isEmpty() : construct + " has indicators";
		return caseLosses(errors, indicators.stream().mapToInt(errors::getColumnIndex).toArray(), options);
	}

	/** The loss of each case on one indicator. */
	public static double[] indicatorResiduals(Matrix<String, IManifestVariable> errors, IManifestVariable indicator,
			AnalysisOptions options) {
		return caseLosses(errors, new int[] { errors.getColumnIndex(indicator) }, options);
	}

	/** The loss of each case on all indicators. */
	public static double[] overallResiduals(Matrix<String, IManifestVariable> errors, AnalysisOptions options) {
		return caseLosses(errors, IntStream.range(0, errors.columns()).toArray(), options);
	}

	/** first[i] - second[i]. */
	public static double[] differences(double[] first, double[] second) {
		assert first.length == second.length;
		double[] result = new double[first.length];
		for (int i = 0; i < first.length; i++) {
			result[i] = first[i] - second[i];
		}
		return result;
	}

	private static double[] caseLosses(Matrix<String, IManifestVariable> errors, int[] columns, AnalysisOptions options) {
		Double missing = options.getMissingValue();
		Map<String, double[]> sums = new LinkedHashMap<>();
		for (int row = 0; row < errors.rows(); row++) {
			double[] sum = sums.computeIfAbsent(errors.getRowHeader(row), k -> new double[2]);
			for (int column : columns) {
				double error = errors.get(row, column);
				if (missing == null || error != missing) {
					sum[0] += error * error;
					sum[1]++;
				}
			}
		}
		return sums.values().stream().mapToDouble(sum -> sum[0] / sum[1]).toArray();
	}
}
