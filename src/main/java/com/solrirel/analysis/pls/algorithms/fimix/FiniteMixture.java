package com.solrirel.analysis.pls.algorithms.fimix;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * The finite mixture of the inner model's regressions on the construct scores: in segment k each
 * endogenous construct is its intercept plus its predecessors' scores times the segment's paths
 * plus a normal residual of the segment's variance. Expectation–maximisation from a start
 * partition: the M step estimates segment shares and weighted regressions from the membership
 * probabilities, the E step the probabilities from the segments' densities.
 */
final class FiniteMixture {

	/** What one run of the EM gives. */
	static final class Fit {
		final int segments;
		final double[][] start;
		final double[] shares;
		/** [endogenous][segment][intercept, paths in predecessor order] */
		final double[][][] coefficients;
		final double[][] variances, r2;
		double[][] probabilities;
		double lnL = Double.NEGATIVE_INFINITY;
		int iterations;
		boolean converged, tooSmall;
		final List<Double> development = new ArrayList<>();

		Fit(int segments, int endogenous, double[][] start) {
			this.segments = segments;
			this.start = start;
			shares = new double[segments];
			coefficients = new double[endogenous][segments][];
			variances = new double[endogenous][segments];
			r2 = new double[endogenous][segments];
		}
	}

	final int[] endogenous;
	final int[][] predictors;
	private final double[][] scores;
	final int cases;

	FiniteMixture(RelationMatrix<ILatentVariable> relations, Matrix<String, ILatentVariable> scores) {
		endogenous = IntStream.range(0, relations.columns()).filter(j -> relations.indicesRelatedTo(j).length > 0).toArray();
		predictors = IntStream.of(endogenous).mapToObj(relations::indicesRelatedTo).toArray(int[][]::new);
		cases = scores.rows();
		this.scores = IntStream.range(0, cases).mapToObj(scores::getRowValues).toArray(double[][]::new);
	}

	/** A start partition: each case's probabilities drawn uniformly and normed to sum 1. */
	double[][] randomStart(int segments, Random random) {
		double[][] p = new double[cases][segments];
		for (double[] row : p) {
			Arrays.setAll(row, k -> random.nextDouble());
			double sum = Arrays.stream(row).sum();
			Arrays.setAll(row, k -> row[k] / sum);
		}
		return p;
	}

	/** EM from the start until lnL changes less than stop or after maxIterations. */
	Fit fit(double[][] start, int maxIterations, double stop) {
		Fit fit = new Fit(start[0].length, endogenous.length, start);
		double[][] p = start;
		for (int iteration = 1; iteration <= maxIterations; iteration++) {
			if (!maximise(fit, p)) {
				fit.tooSmall = true;
				return fit;
			}
			double previous = fit.lnL;
			p = expect(fit);
			fit.development.add(fit.lnL);
			fit.iterations = iteration;
			if (Math.abs(fit.lnL - previous) < stop) {
				fit.converged = true;
				break;
			}
		}
		fit.probabilities = p;
		return fit;
	}

	/** The M step; false when a segment is too small for its regressions. */
	private boolean maximise(Fit fit, double[][] p) {
		int needed = Arrays.stream(predictors).mapToInt(x -> x.length + 2).max().orElse(2);
		for (int k = 0; k < fit.segments; k++) {
			final int segment = k;
			double[] w = Arrays.stream(p).mapToDouble(row -> row[segment]).toArray();
			double size = Arrays.stream(w).sum();
			if (size < needed) {
				return false;
			}
			fit.shares[k] = size / cases;
			for (int m = 0; m < endogenous.length; m++) {
				int q = predictors[m].length + 1;
				RealMatrix xwx = MatrixUtils.createRealMatrix(q, q);
				double[] xwy = new double[q];
				for (int i = 0; i < cases; i++) {
					double[] x = row(m, i);
					for (int a = 0; a < q; a++) {
						xwy[a] += w[i] * x[a] * scores[i][endogenous[m]];
						for (int b = 0; b < q; b++) {
							xwx.addToEntry(a, b, w[i] * x[a] * x[b]);
						}
					}
				}
				double[] beta = new LUDecomposition(xwx).getSolver().solve(MatrixUtils.createRealVector(xwy)).toArray();
				double residual = 0, mean = 0, total = 0;
				for (int i = 0; i < cases; i++) {
					residual += w[i] * Math.pow(scores[i][endogenous[m]] - predict(beta, row(m, i)), 2);
					mean += w[i] * scores[i][endogenous[m]] / size;
				}
				for (int i = 0; i < cases; i++) {
					total += w[i] * Math.pow(scores[i][endogenous[m]] - mean, 2);
				}
				fit.coefficients[m][k] = beta;
				fit.variances[m][k] = Math.max(residual / size, 1e-12);
				fit.r2[m][k] = 1 - residual / total;
			}
		}
		return true;
	}

	/** The E step: the membership probabilities, and lnL = Σ ln Σ_k share_k f_k(case). */
	private double[][] expect(Fit fit) {
		double[][] p = new double[cases][fit.segments];
		fit.lnL = 0;
		for (int i = 0; i < cases; i++) {
			double[] log = new double[fit.segments];
			for (int k = 0; k < fit.segments; k++) {
				log[k] = Math.log(fit.shares[k]);
				for (int m = 0; m < endogenous.length; m++) {
					double v = fit.variances[m][k], e = scores[i][endogenous[m]] - predict(fit.coefficients[m][k], row(m, i));
					log[k] -= 0.5 * Math.log(2 * Math.PI * v) + e * e / (2 * v);
				}
			}
			double max = Arrays.stream(log).max().getAsDouble();
			double sum = Arrays.stream(log).map(l -> Math.exp(l - max)).sum();
			for (int k = 0; k < fit.segments; k++) {
				p[i][k] = Math.exp(log[k] - max) / sum;
			}
			fit.lnL += max + Math.log(sum);
		}
		return p;
	}

	/** 1 and the scores of the m-th endogenous construct's predecessors in case i. */
	private double[] row(int m, int i) {
		double[] x = new double[predictors[m].length + 1];
		x[0] = 1;
		for (int a = 0; a < predictors[m].length; a++) {
			x[a + 1] = scores[i][predictors[m][a]];
		}
		return x;
	}

	private static double predict(double[] beta, double[] x) {
		double value = 0;
		for (int a = 0; a < x.length; a++) {
			value += beta[a] * x[a];
		}
		return value;
	}
}
