package com.solrirel.math.licensing;

/**
 * Sample variance in the four weight modes: the covariance of a variable with itself.
 */
final class VectorStats {

	private VectorStats() {
	}

	static double variance(double[] x) {
		return PairedStats.covariance(x, x);
	}

	static double pairwiseVariance(double[] x, AnalysisOptions options) {
		return PairedStats.pairwiseCovariance(x, x, options);
	}

	static double pairwiseWeightedVariance(double[] x, AnalysisOptions options) {
		return PairedStats.pairwiseWeightedCovariance(x, x, options);
	}

	static double weightedVariance(double[] x, AnalysisOptions options) {
		return PairedStats.weightedCovariance(x, x, options);
	}
}
