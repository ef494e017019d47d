package com.solrirel.math.statistics;

import com.solrirel.math.matrix.BootstrapMatrix;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Summaries of bootstrap samples that need no original estimate: the samples' means (cells not
 * evaluated stay NaN) and the values and p values of the model's path labels.
 */
public final class BootstrapStatistics {

	private BootstrapStatistics() {
	}

	/** Means at the given cells. */
	public static <R, C> Matrix<R, C> computeMeans(BootstrapMatrix<R, C> samples, List<IndexPair> cells) {
		Matrix<R, C> means = new Matrix<>(samples.getRowHeaders(), samples.getColumnHeaders(), Double.NaN);
		for (IndexPair cell : cells) {
			means.set(cell.getRow(), cell.getColumn(), mean(samples.values(cell.getRow(), cell.getColumn())));
		}
		return means;
	}

	/** Means of a vector (one column). */
	public static <R, C> Matrix<R, C> computeVectorMeans(BootstrapMatrix<R, C> samples) {
		return computeMeans(samples, samples.allCells());
	}

	/** Means of the specific indirect effects (one row per effect path). */
	public static <R, C> Matrix<R, C> computePathMeans(BootstrapMatrix<R, C> samples) {
		return computeMeans(samples, samples.allCells());
	}

	/** Means of conditional effects (conditions x effects). */
	public static <R, C> Matrix<R, C> computeConditionalMeans(BootstrapMatrix<R, C> samples) {
		return computeMeans(samples, samples.allCells());
	}

	/** The path labels' values: the samples' mean of every cell with an original estimate, 0 elsewhere. */
	public static <R, C> Matrix<R, C> computeDecorationValues(Matrix<R, C> original, double[][] sampleValues) {
		Matrix<R, C> values = original.emptyLike();
		for (int k = 0; k < original.getData().length; k++) {
			if (original.getData()[k] != 0) {
				final int cell = k;
				values.getData()[k] = mean(Arrays.stream(sampleValues).mapToDouble(s -> s[cell]).toArray());
			}
		}
		return values;
	}

	/**
	 * The path labels' p values: t = |original| / standard deviation of the samples, p from the t
	 * distribution with (samples - 1) degrees of freedom, two-sided divided by the test type's number.
	 */
	public static <R, C> Matrix<R, C> computeDecorationPValues(Matrix<R, C> original, BootstrapMatrix<R, C> samples, int testTypeNumber) {
		Matrix<R, C> p = new Matrix<>(original.getRowHeaders(), original.getColumnHeaders(), Double.NaN);
		for (int i = 0; i < original.rows(); i++) {
			for (int j = 0; j < original.columns(); j++) {
				if (original.get(i, j) != 0) {
					double[] values = samples.values(i, j);
					p.set(i, j, pValue(Math.abs(original.get(i, j)) / standardDeviation(values), values.length, testTypeNumber));
				}
			}
		}
		return p;
	}

	public static double pValue(double t, int sampleCount, int testTypeNumber) {
		return 2 * (1 - new TDistribution(sampleCount - 1).cumulativeProbability(t)) / testTypeNumber;
	}

	public static double mean(double[] values) {
		return Arrays.stream(values).average().orElse(Double.NaN);
	}

	public static double standardDeviation(double[] values) {
		double mean = mean(values);
		return Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (values.length - 1));
	}
}
