package com.solrirel.math.licensing;

import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.analysis.bootstrap.statistics.core.BootstrapStatistics;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.SampleMatrix;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Tables of bootstrap samples: the original estimates of the reported cells, the samples' means,
 * and per cell of a result matrix the bias-corrected estimate and the p value.
 */
public final class MathUtils {

	private MathUtils() {
	}

	/**
	 * The original estimates of the cells whose rows are named (cells x one column); for sample
	 * matrices kept without their original estimates, the samples' means (pointValues).
	 */
	public static Matrix<String, String> subset(SampleMatrix<?, ?> samples, List<?> names) {
		return samples.getOriginal() == null ? named(pointValues(samples), samples, names) : statistics().table(samples, samples.getOriginal(), names).subMatrixByColumns(new int[] { BootstrappingResult.ORIGINAL });
	}

	/** The original estimates of all cells the model has. */
	public static Matrix<String, String> specificValues(SampleMatrix<?, ?> samples) {
		return subset(samples, null);
	}

	public static Matrix<String, String> flatten(SampleMatrix<?, ?> samples) {
		return subset(samples, null);
	}

	/** The original estimate per cell; for matrices kept without them, the samples' mean. */
	public static Matrix<String, String> pointValues(SampleMatrix<?, ?> samples) {
		if (samples.getOriginal() != null) {
			return specificValues(samples);
		}
		Matrix<String, String> result = new Matrix<>(samples.getRowHeaders(), List.of(Texts.of(Messages.BootstrappingAlgorithm_sample_mean)));
		for (int cell = 0; cell < samples.rows(); cell++) {
			result.set(cell, 0, Arrays.stream(samples.storedValues(cell)).average().orElse(Double.NaN));
		}
		return result;
	}

	/** The rows of cells that are named (by their row's label or their own) and sampled other than 0. */
	private static Matrix<String, String> named(Matrix<String, String> table, SampleMatrix<?, ?> samples, List<?> names) {
		int[] rows = IntStream.range(0, table.rows()).filter(cell -> {
			String label = table.getRowHeader(cell);
			boolean named = names == null || names.contains(label) || names.contains(label.substring(0, label.indexOf(" -> ")));
			return named && Arrays.stream(samples.storedValues(cell)).anyMatch(v -> v != 0);
		}).toArray();
		return table.subMatrixByRows(rows);
	}

	/** The bias-corrected estimates 2·original - mean of the samples (samples x cells), shaped like the original. */
	public static <R, C> Matrix<R, C> crossProduct(Matrix<R, C> original, Matrix<String, String> samplesByCell) {
		Matrix<R, C> result = original.emptyLike();
		for (int cell = 0; cell < original.getData().length; cell++) {
			double[] values = samplesByCell.getColumnValues(cell);
			double mean = Arrays.stream(values).average().orElse(Double.NaN);
			result.getData()[cell] = 2 * original.getData()[cell] - mean;
		}
		return result;
	}

	/**
	 * The p value of each cell, shaped like the original: the t statistic |original| / SD of the
	 * stored samples, df = samples - 1; testType is the divisor of the two-sided p (1 two-tailed, 2 one-tailed).
	 */
	public static <R, C> Matrix<R, C> scaledBy(Matrix<R, C> original, SampleMatrix<?, ?> samples, int testType) {
		Matrix<R, C> result = original.emptyLike();
		for (int cell = 0; cell < original.getData().length; cell++) {
			double[] values = samples.storedValues(cell);
			double mean = Arrays.stream(values).average().orElse(Double.NaN);
			double sd = Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (values.length - 1));
			double t = Math.abs(original.getData()[cell]) / sd;
			result.getData()[cell] = sd > 0 && values.length > 1 ? 2 * (1 - new TDistribution(values.length - 1).cumulativeProbability(t)) / testType : Double.NaN;
		}
		return result;
	}

	private static BootstrapStatistics statistics() {
		return new BootstrapStatistics(ConfidenceIntervalMethodEnum.PERCENTILE_BC, TestTypeEnum.TWO_TAILED, 0.05);
	}
}
