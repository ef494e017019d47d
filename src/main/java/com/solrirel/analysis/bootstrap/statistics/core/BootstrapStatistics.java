package com.solrirel.analysis.bootstrap.statistics.core;

import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.BootstrappingAlgorithmSettings;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.SampleMatrix;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Statistics of bootstrap samples per cell, by PLS bootstrapping's table (BootstrappingAlgorithm
 * .statistics): mean, standard error, t and p value, bias, confidence interval. A cell is reported
 * when its row's label (or its own label "row -> column") is among the names given (all when none
 * are) and the original or a sample is not 0 (a path, weight or effect the model has). The t
 * distribution has samples - 1 degrees of freedom; BCa intervals are taken without acceleration
 * (no jackknife), i.e. as bias-corrected percentile intervals.
 */
public class BootstrapStatistics {

	private final BootstrappingAlgorithmSettings settings = new BootstrappingAlgorithmSettings();

	public BootstrapStatistics(ConfidenceIntervalMethodEnum method, TestTypeEnum testType, double significanceLevel) {
		settings.setConfidenceIntervalMethod(method);
		settings.setTestType(testType);
		settings.setSignificanceLevel(significanceLevel);
	}

	/** The full table (cells x original, mean, SD, t, p, bias, lower, upper). */
	public Matrix<String, String> table(SampleMatrix<?, ?> samples, Matrix<?, ?> original, List<?> names) {
		List<Integer> cells = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		for (int cell = 0; cell < samples.rows(); cell++) {
			int row = cell % original.rows(), column = cell / original.rows();
			String rowLabel = ElementLabels.toLabel(original.getRowHeader(row));
			boolean named = names == null || names.contains(rowLabel) || names.contains(samples.getRowHeader(cell));
			boolean estimated = original.get(row, column) != 0 || java.util.Arrays.stream(samples.storedValues(cell)).anyMatch(v -> v != 0);
			if (named && estimated) {
				cells.add(cell);
				// a table of one column (R², AVE, specific indirect effects) labels its rows by the row alone
				labels.add(original.columns() == 1 ? rowLabel : samples.getRowHeader(cell));
			}
		}
		int count = cells.isEmpty() ? 0 : samples.storedValues(cells.get(0)).length;
		if (count < 2) {
			// No cell (e.g. no moderators) or too few samples for a spread: an empty table.
			return new Matrix<>(List.<String>of(), IntStream.rangeClosed(0, BootstrappingResult.UPPER).mapToObj(Integer::toString).toList());
		}
		Matrix<String, String> originalRow = new Matrix<>(List.of("0"), labels);
		Matrix<String, String> values = new Matrix<>(count, labels);
		for (int k = 0; k < cells.size(); k++) {
			int cell = cells.get(k);
			originalRow.set(0, k, original.get(cell % original.rows(), cell / original.rows()));
			values.setColumn(k, samples.storedValues(cell));
		}
		return BootstrappingAlgorithm.statistics(originalRow, values, settings, count, null);
	}

	private Matrix<String, String> columns(SampleMatrix<?, ?> samples, Matrix<?, ?> original, List<?> names, int... columns) {
		return table(samples, original, names).subMatrixByColumns(columns);
	}

	public Matrix<String, String> mean(SampleMatrix<?, ?> samples, Matrix<?, ?> original) {
		return mean(samples, original, null);
	}

	public Matrix<String, String> mean(SampleMatrix<?, ?> samples, Matrix<?, ?> original, List<?> names) {
		return columns(samples, original, names, BootstrappingResult.MEAN);
	}

	public Matrix<String, String> standardError(SampleMatrix<?, ?> samples, Matrix<?, ?> original) {
		return standardError(samples, original, null);
	}

	public Matrix<String, String> standardError(SampleMatrix<?, ?> samples, Matrix<?, ?> original, List<?> names) {
		return columns(samples, original, names, BootstrappingResult.STANDARD_DEVIATION);
	}

	public Matrix<String, String> confidenceInterval(SampleMatrix<?, ?> samples, Matrix<?, ?> original, List<?> names) {
		return columns(samples, original, names, BootstrappingResult.LOWER, BootstrappingResult.UPPER);
	}

	public Matrix<String, String> pValue(SampleMatrix<?, ?> samples, Matrix<?, ?> original) {
		return columns(samples, original, null, BootstrappingResult.P_VALUE);
	}

	public Matrix<String, String> tStatistic(SampleMatrix<?, ?> samples, Matrix<?, ?> original) {
		return columns(samples, original, null, BootstrappingResult.T_STATISTIC);
	}

	public Matrix<String, String> bias(SampleMatrix<?, ?> samples, Matrix<?, ?> original) {
		return columns(samples, original, null, BootstrappingResult.BIAS);
	}

	/** The bias in standard errors, bias / SD. */
	public Matrix<String, String> standardized(SampleMatrix<?, ?> samples, Matrix<?, ?> original) {
		Matrix<String, String> table = table(samples, original, null);
		Matrix<String, String> result = table.subMatrixByColumns(new int[] { BootstrappingResult.BIAS });
		for (int i = 0; i < table.rows(); i++) {
			result.set(i, 0, table.get(i, BootstrappingResult.BIAS) / table.get(i, BootstrappingResult.STANDARD_DEVIATION));
		}
		return result;
	}
}
