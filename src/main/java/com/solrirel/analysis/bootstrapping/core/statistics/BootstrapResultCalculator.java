package com.solrirel.analysis.bootstrapping.core.statistics;

import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.BootstrapMatrix;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.statistics.BootstrapStatistics;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * The statistics of bootstrap samples against the original estimates: t = |original| / standard
 * deviation of the samples, p from the t distribution with (samples - 1) degrees of freedom
 * (two-sided, divided by the test type's number), and confidence intervals by the chosen method
 * (bias-corrected percentile, BCa with the jackknife's acceleration, or original ± t quantile x
 * standard deviation), as PLS bootstrapping computes them. Cells not evaluated stay NaN; intervals
 * are a table of the evaluated parameters x (original, mean, bias, lower, upper).
 */
public class BootstrapResultCalculator {

	private final ConfidenceIntervalMethodEnum method;
	private final TestTypeEnum testType;
	private final double significanceLevel;

	public BootstrapResultCalculator(ConfidenceIntervalMethodEnum method, TestTypeEnum testType, double significanceLevel) {
		this.method = method;
		this.testType = testType;
		this.significanceLevel = significanceLevel;
	}

	public <R, C> Matrix<R, C> computeTValues(BootstrapMatrix<R, C> samples, Matrix<R, C> original, List<IndexPair> cells) {
		Matrix<R, C> t = new Matrix<>(samples.getRowHeaders(), samples.getColumnHeaders(), Double.NaN);
		for (IndexPair c : cells) {
			t.set(c.getRow(), c.getColumn(), tValue(samples.values(c.getRow(), c.getColumn()), original.get(c.getRow(), c.getColumn())));
		}
		return t;
	}

	public <R, C> Matrix<R, C> computePValues(BootstrapMatrix<R, C> samples, Matrix<R, C> original, List<IndexPair> cells) {
		Matrix<R, C> p = computeTValues(samples, original, cells);
		for (IndexPair c : cells) {
			p.set(c.getRow(), c.getColumn(), BootstrapStatistics.pValue(p.get(c.getRow(), c.getColumn()),
					samples.values(c.getRow(), c.getColumn()).length, testType.getNumber()));
		}
		return p;
	}

	public <R, C> Matrix<String, String> computeConfidenceIntervals(BootstrapMatrix<R, C> samples, Matrix<R, C> original,
			List<IndexPair> cells) {
		double tail = significanceLevel * testType.getNumber() / 2;
		Matrix<String, String> table = new Matrix<>(cells.stream().map(c -> samples.label(c.getRow(), c.getColumn())).toList(),
				List.of(text(Messages.BootstrappingAlgorithm_original_sample), text(Messages.BootstrappingAlgorithm_sample_mean),
						text(Messages.BootstrappingAlgorithm_bias), String.format("%.1f%%", 100 * tail), String.format("%.1f%%", 100 * (1 - tail))));
		for (int k = 0; k < cells.size(); k++) {
			IndexPair c = cells.get(k);
			double o = original.get(c.getRow(), c.getColumn());
			double[] values = samples.values(c.getRow(), c.getColumn());
			double mean = BootstrapStatistics.mean(values);
			double[] interval;
			switch (method) {
			case STUDENT_T:
				double q = new TDistribution(values.length - 1).inverseCumulativeProbability(1 - tail);
				double sd = BootstrapStatistics.standardDeviation(values);
				interval = new double[] { o - q * sd, o + q * sd };
				break;
			case PERCENTILE_BCA:
				double[] jackknife = samples.jackknifeValues(c.getRow(), c.getColumn());
				double a = jackknife == null ? 0
						: BootstrappingAlgorithm.acceleration(Arrays.stream(jackknife).mapToObj(v -> new double[] { v }).toArray(double[][]::new), 0);
				interval = BootstrappingAlgorithm.corrected(values, o, tail, a);
				break;
			default:
				interval = BootstrappingAlgorithm.corrected(values, o, tail, 0);
				break;
			}
			table.setRow(k, new double[] { o, mean, mean - o, interval[0], interval[1] });
		}
		return table;
	}

	public <R, C> Matrix<R, C> computeVectorTValues(BootstrapMatrix<R, C> samples, Matrix<R, C> original) {
		return computeTValues(samples, original, samples.allCells());
	}

	public <R, C> Matrix<R, C> computeVectorPValues(BootstrapMatrix<R, C> samples, Matrix<R, C> original) {
		return computePValues(samples, original, samples.allCells());
	}

	public <R, C> Matrix<String, String> computeVectorConfidenceIntervals(BootstrapMatrix<R, C> samples, Matrix<R, C> original) {
		return computeConfidenceIntervals(samples, original, samples.allCells());
	}

	public <R, C> Matrix<R, C> computeConditionalTValues(BootstrapMatrix<R, C> samples, Matrix<R, C> original) {
		return computeTValues(samples, original, samples.allCells());
	}

	public <R, C> Matrix<R, C> computeConditionalPValues(BootstrapMatrix<R, C> samples, Matrix<R, C> original) {
		return computePValues(samples, original, samples.allCells());
	}

	public <R, C> Matrix<String, String> computeConditionalConfidenceIntervals(BootstrapMatrix<R, C> samples, Matrix<R, C> original) {
		return computeConfidenceIntervals(samples, original, samples.allCells());
	}

	private static double tValue(double[] values, double original) {
		return Math.abs(original) / BootstrapStatistics.standardDeviation(values);
	}

	private static String text(Messages key) {
		return key.translation() != null ? key.translation() : key.name();
	}
}
