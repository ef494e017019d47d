package com.solrirel.math.licensing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.api.enums.ScaleType;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

import org.junit.jupiter.api.Test;

class EffectStatsTest {

	private static final double EPS = 1e-9;
	private static final double[] X = { 1, 2, 3, 4 };
	private static final double[] Y = { 2, 4, 5, 9 };

	private static AnalysisOptions options(Double missing, double[] weights, WeightMode mode) {
		return new AnalysisOptions(missing, weights, mode);
	}

	@Test
	void meansAndMedians() {
		assertEquals(2.5, EffectStats.mean(X), EPS);
		assertEquals(3.5, EffectStats.mean(new double[] { 2, 4 }, options(null, new double[] { 1, 3 }, WeightMode.WEIGHTED)), EPS);
		assertEquals(2.5, EffectStats.mean(new double[] { 1, -99, 4 }, options(-99.0, null, WeightMode.PAIRWISE)), EPS);
		assertEquals(2.5, EffectStats.median(new double[] { 3, 1, 4, 2 }), EPS);
		assertEquals(3, EffectStats.median(new double[] { 3, 1, 4 }), EPS);
		assertEquals(1, EffectStats.meanSquaredDeviation(new double[] { 1, 3 }, 2), EPS);
	}

	@Test
	void defaultAndPairwiseModes() {
		assertEquals(5 / 3.0, EffectStats.variance(X), EPS);
		assertEquals(11 / 3.0, EffectStats.covariance(X, Y), EPS);
		assertEquals(11 / Math.sqrt(130), EffectStats.correlation(X, Y), EPS);

		double[] x = { 1, 2, 3, 4, -99 };
		double[] y = { 2, 4, 5, 9, 7 };
		AnalysisOptions pairwise = options(-99.0, null, WeightMode.PAIRWISE);
		assertEquals(5 / 3.0, EffectStats.variance(x, pairwise), EPS);
		assertEquals(7.3, EffectStats.variance(y, pairwise), EPS);
		assertEquals(11 / 3.0, EffectStats.covariance(x, y, pairwise), EPS);
		assertEquals(11 / Math.sqrt(130), EffectStats.correlation(x, y, pairwise), EPS);
	}

	@Test
	void weightedModes() {
		// Reliability weights: var = sum w (x - m)² / (sum w - sum w² / sum w) = (41/6) / (26/6).
		double[] w = { 1, 1, 2, 2 };
		assertEquals(41 / 26.0, EffectStats.variance(X, options(null, w, WeightMode.WEIGHTED)), EPS);
		assertEquals(41 / 26.0, EffectStats.variance(X, options(null, new double[] { .5, .5, 1, 1 }, WeightMode.WEIGHTED)), EPS);
		assertEquals(5 / 3.0, EffectStats.variance(X, options(null, new double[] { 1, 1, 1, 1 }, WeightMode.WEIGHTED)), EPS);

		double[] x = { 1, 2, -99, 3, 4 };
		double[] y = { 2, 4, 1, 5, 9 };
		AnalysisOptions both = options(-99.0, new double[] { 1, 1, 5, 2, 2 }, WeightMode.PAIRWISE_WEIGHTED);
		assertEquals(41 / 26.0, EffectStats.variance(x, both), EPS);
		assertEquals(EffectStats.covariance(X, Y, options(null, w, WeightMode.WEIGHTED)), EffectStats.covariance(x, y, both), EPS);
		assertEquals(EffectStats.correlation(X, Y, options(null, w, WeightMode.WEIGHTED)), EffectStats.correlation(x, y, both), EPS);
	}

	@Test
	void skewnessAndKurtosisAboutCentreAndScale() {
		double[] x = { 0, 0, 3 };
		assertEquals(2, EffectStats.deviationWithMethod(x, 1, 1), EPS);
		assertEquals(3, EffectStats.deviationByMethod(x, 1, 1), EPS);
		assertEquals(2 / 8.0, EffectStats.deviationWithMethod(x, 1, 2), EPS);
		double[] missing = { 0, -99, 0, 3 };
		assertEquals(2, EffectStats.deviationWithMethod(missing, 1, 1, options(-99.0, null, WeightMode.PAIRWISE)), EPS);
		assertEquals(3.5, EffectStats.deviationWithMethod(x, 1, 1, options(null, new double[] { 1, 1, 2 }, WeightMode.WEIGHTED)), EPS);
		assertEquals(8.5 - 3, EffectStats.deviationByMethod(missing, 1, 1,
				options(-99.0, new double[] { 1, 9, 1, 2 }, WeightMode.PAIRWISE_WEIGHTED)), EPS);
	}

	@Test
	void standardizeLeavesBinaryAndMissingValues() {
		AnalysisOptions pairwise = options(-99.0, null, WeightMode.PAIRWISE);
		assertArrayEquals(new double[] { -1, -99, 1 }, EffectStats.standardize(new double[] { 1, -99, 3 }, ScaleType.METRIC, true, true, false, pairwise), EPS);
		assertArrayEquals(new double[] { 0, 1 }, EffectStats.standardize(new double[] { 0, 1 }, ScaleType.BINARY, true, true, false), EPS);
	}

	@Test
	void rankAndPolyserialCorrelations() {
		AnalysisOptions pairwise = options(-99.0, null, WeightMode.PAIRWISE);
		assertEquals(1, EffectStats.pairedStatistic(new double[] { 1, 2, -99, 3 }, new double[] { 1, 4, 0, 9 }, pairwise), EPS);
		assertEquals(-0.5, EffectStats.pairedStatistic(new double[] { 1, 2, 3 }, new double[] { 2, 3, 1 }), EPS);
		// Binary y split half and half: one threshold at 0, so r * sd(y) / phi(0).
		double r = 2 / 3.0 / Math.sqrt(5 / 9.0);
		assertEquals(r * Math.sqrt(1 / 3.0) * Math.sqrt(2 * Math.PI), EffectStats.correlationWithFrequency(X, new double[] { 0, 0, 1, 1 }), EPS);
	}

	@Test
	void tAndNormalApproximations() {
		assertEquals(12.706, EffectStats.tQuantile(0.05, 1), 1e-3);
		assertEquals(4.303, EffectStats.tQuantile(0.05, 2), 1e-3);
		assertEquals(2.228, EffectStats.tQuantile(0.05, 10), 1e-3);
		assertEquals(1.960, EffectStats.tQuantile(0.05, 100000), 1e-3);
		assertEquals(0.05, EffectStats.inverseTQuantile(2.228, 10), 1e-3);
		assertEquals(0.975, EffectStats.errorFunction(1.96), 1e-4);
		assertEquals(0.025, EffectStats.errorFunction(-1.96), 1e-4);
		assertEquals(1.96, EffectStats.inverseErrorFunction(0.975), 1e-3);
		assertEquals(-1.96, EffectStats.inverseErrorFunction(0.025), 1e-3);
		assertEquals(0.5036, EffectStats.approximatePValue(0.05, 50), 1e-4);
		assertEquals(1 / 24.0 + 2 * Math.pow(0.8413447 - 0.75, 2), EffectStats.cramerVonMises(new double[] { 1, 3 }, ScaleType.METRIC), 1e-6);
	}

	@Test
	void linearSystemsAndDeterminants() {
		Matrix<String, String> a = new Matrix<>(List.of("p", "q"), List.of("p", "q"), new double[] { 2, 0, 0, 4 });
		Matrix<String, String> b = new Matrix<>(List.of("p", "q"), List.of("b"), new double[] { 2, 8 });
		Matrix<String, String> solution = EffectStats.solveLinearSystem(a, b);
		assertArrayEquals(new double[] { 1, 2 }, solution.getData(), EPS);
		assertEquals(List.of("b"), solution.getColumnHeaders());
		assertEquals(8, EffectStats.determinant(a), EPS);
		assertEquals(8, EffectStats.choleskyDeterminant(a), EPS);
	}
}
