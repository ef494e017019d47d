package com.solrirel.math.licensing;

/**
 * Skewness of a variable about a given centre and scale (the third standardized moment) in the
 * four weight modes: pairwise modes skip the missing-value marker, weighted modes weight each case.
 */
final class WeightedStats {

	private WeightedStats() {
	}

	static double deviation(double[] x, double center, double scale) {
		return moment(x, center, scale, 3, null, null);
	}

	static double pairwiseDeviation(double[] x, double center, double scale, Double missing) {
		return moment(x, center, scale, 3, missing, null);
	}

	static double pairwiseWeightedDeviation(double[] x, double center, double scale, Double missing, double[] weights) {
		return moment(x, center, scale, 3, missing, weights);
	}

	static double weightedDeviation(double[] x, double center, double scale, double[] weights) {
		return moment(x, center, scale, 3, null, weights);
	}

	/**
	 * Weighted mean of ((x - center) / scale)^power over the cases that are not missing.
	 */
	static double moment(double[] x, double center, double scale, int power, Double missing, double[] weights) {
		double sum = 0, sumW = 0;
		for (int i = 0; i < x.length; i++) {
			if (missing != null && x[i] == missing) continue;
			double w = weights == null ? 1 : weights[i];
			sum += w * Math.pow((x[i] - center) / scale, power);
			sumW += w;
		}
		return sum / sumW;
	}
}
