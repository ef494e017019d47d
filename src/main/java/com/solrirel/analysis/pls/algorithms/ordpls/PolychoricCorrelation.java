package com.solrirel.analysis.pls.algorithms.ordpls;

import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

import org.apache.commons.math3.analysis.integration.gauss.GaussIntegrator;
import org.apache.commons.math3.analysis.integration.gauss.GaussIntegratorFactory;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;

/**
 * Correlations of ordinal indicators, read as normal variables cut at thresholds: the thresholds
 * of an indicator are the normal quantiles of its categories' cumulative shares (categories in the
 * order of their values); the polychoric correlation (two ordinal indicators) and the polyserial
 * correlation (an ordinal and a metric one) maximize the likelihood of the observed categories over
 * the correlation, the thresholds kept fixed. Weights (null: 1 each) count the cases.
 */
public final class PolychoricCorrelation {

	private static final NormalDistribution NORMAL = new NormalDistribution();
	private static final GaussIntegrator LEGENDRE = new GaussIntegratorFactory().legendre(20);
	private static final double SMALLEST = 1e-300;

	private PolychoricCorrelation() {
	}

	/** The correlation of two ordinal indicators. */
	public static double polychoric(double[] x, double[] y, double[] weights) {
		int[] a = categories(x), b = categories(y);
		double[] ta = thresholds(a, weights), tb = thresholds(b, weights);
		double[][] counts = new double[ta.length - 1][tb.length - 1];
		for (int i = 0; i < a.length; i++) {
			counts[a[i]][b[i]] += weight(weights, i);
		}
		return maximize(rho -> {
			double[][] f = new double[ta.length][tb.length];
			for (int i = 0; i < ta.length; i++) {
				for (int j = 0; j < tb.length; j++) {
					f[i][j] = cdf(ta[i], tb[j], rho);
				}
			}
			double sum = 0;
			for (int i = 0; i < counts.length; i++) {
				for (int j = 0; j < counts[i].length; j++) {
					if (counts[i][j] > 0) {
						sum += counts[i][j] * Math.log(Math.max(f[i + 1][j + 1] - f[i][j + 1] - f[i + 1][j] + f[i][j], SMALLEST));
					}
				}
			}
			return sum;
		});
	}

	/**
	 * The correlation of a metric and an ordinal indicator: a case with standardized metric value z
	 * in category k has the likelihood Φ((τ_k+1 - ρ z) / √(1 - ρ²)) - Φ((τ_k - ρ z) / √(1 - ρ²)).
	 */
	public static double polyserial(double[] metric, double[] ordinal, double[] weights) {
		int[] b = categories(ordinal);
		double[] t = thresholds(b, weights);
		double total = 0, sum = 0, squares = 0;
		for (int i = 0; i < metric.length; i++) {
			total += weight(weights, i);
			sum += weight(weights, i) * metric[i];
		}
		double mean = sum / total;
		for (int i = 0; i < metric.length; i++) {
			squares += weight(weights, i) * (metric[i] - mean) * (metric[i] - mean);
		}
		double sd = Math.sqrt(squares / total);
		return maximize(rho -> {
			double s = Math.sqrt(1 - rho * rho), likelihood = 0;
			for (int i = 0; i < metric.length; i++) {
				double z = (metric[i] - mean) / sd;
				double p = NORMAL.cumulativeProbability((t[b[i] + 1] - rho * z) / s) - NORMAL.cumulativeProbability((t[b[i]] - rho * z) / s);
				likelihood += weight(weights, i) * Math.log(Math.max(p, SMALLEST));
			}
			return likelihood;
		});
	}

	/**
	 * Φ₂(h, k; ρ) = Φ(h) Φ(k) + 1/(2π) ∫₀^asin ρ exp(-(h² + k² - 2hk sin θ) / (2 cos² θ)) dθ (the
	 * derivative of Φ₂ in ρ is the bivariate density; ρ = sin θ), by 20-point Gauss-Legendre on one
	 * part, or on eight parts for |ρ| ≥ 0.925, where the integrand grows steep.
	 */
	public static double cdf(double h, double k, double rho) {
		if (h == Double.NEGATIVE_INFINITY || k == Double.NEGATIVE_INFINITY) {
			return 0;
		}
		if (h == Double.POSITIVE_INFINITY || k == Double.POSITIVE_INFINITY) {
			return NORMAL.cumulativeProbability(Math.min(h, k));
		}
		int parts = Math.abs(rho) < 0.925 ? 1 : 8;
		double step = Math.asin(rho) / parts, sum = 0;
		for (int part = 0; part < parts; part++) {
			for (int i = 0; i < LEGENDRE.getNumberOfPoints(); i++) {
				double sin = Math.sin(step * (part + (1 + LEGENDRE.getPoint(i)) / 2));
				sum += LEGENDRE.getWeight(i) * Math.exp(-(h * h + k * k - 2 * h * k * sin) / (2 * (1 - sin * sin)));
			}
		}
		return NORMAL.cumulativeProbability(h) * NORMAL.cumulativeProbability(k) + sum * step / 2 / (2 * Math.PI);
	}

	/** The category (0 … K-1) of each value: the rank of its value among the distinct values. */
	private static int[] categories(double[] values) {
		double[] levels = Arrays.stream(values).distinct().sorted().toArray();
		return Arrays.stream(values).mapToInt(v -> Arrays.binarySearch(levels, v)).toArray();
	}

	/** τ₀ = -∞, τ_k = Φ⁻¹(share of the cases in the categories below k), τ_K = ∞. */
	private static double[] thresholds(int[] categories, double[] weights) {
		int count = Arrays.stream(categories).max().orElse(0) + 1;
		double[] shares = new double[count];
		double total = 0;
		for (int i = 0; i < categories.length; i++) {
			shares[categories[i]] += weight(weights, i);
			total += weight(weights, i);
		}
		double[] t = new double[count + 1];
		t[0] = Double.NEGATIVE_INFINITY;
		t[count] = Double.POSITIVE_INFINITY;
		double below = 0;
		for (int k = 1; k < count; k++) {
			below += shares[k - 1];
			t[k] = NORMAL.inverseCumulativeProbability(below / total);
		}
		return t;
	}

	private static double weight(double[] weights, int i) {
		return weights == null ? 1 : weights[i];
	}

	private static double maximize(DoubleUnaryOperator logLikelihood) {
		return new BrentOptimizer(1e-10, 1e-12).optimize(new MaxEval(500), new UnivariateObjectiveFunction(logLikelihood::applyAsDouble),
				GoalType.MAXIMIZE, new SearchInterval(-0.999, 0.999)).getPoint();
	}
}
