package com.solrirel.math.licensing;

/**
 * Excess kurtosis of a variable about a given centre and scale (the fourth standardized moment
 * minus 3) in the four weight modes.
 */
final class ScaledStats {

	private ScaledStats() {
	}

	static double scaledDeviation(double[] x, double center, double scale) {
		return WeightedStats.moment(x, center, scale, 4, null, null) - 3;
	}

	static double pairwiseScaledDeviation(double[] x, double center, double scale, AnalysisOptions options) {
		return WeightedStats.moment(x, center, scale, 4, options.getMissingValue(), null) - 3;
	}

	static double pairwiseWeightedScaledDeviation(double[] x, double center, double scale, AnalysisOptions options) {
		return WeightedStats.moment(x, center, scale, 4, options.getMissingValue(), options.getWeights()) - 3;
	}

	static double weightedScaledDeviation(double[] x, double center, double scale, AnalysisOptions options) {
		return WeightedStats.moment(x, center, scale, 4, null, options.getWeights()) - 3;
	}
}
