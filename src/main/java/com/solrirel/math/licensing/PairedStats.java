package com.solrirel.math.licensing;

/**
 * Sample covariance of two variables in the four weight modes. Pairwise modes leave out every
 * case where either value is the missing-value marker; weighted modes weight each case, with the
 * divisor sum(w) - sum(w²) / sum(w), which is n - 1 when every weight is 1.
 */
final class PairedStats {

	private PairedStats() {
	}

	static double covariance(double[] x, double[] y) {
		return covariance(x, y, null, null);
	}

	static double pairwiseCovariance(double[] x, double[] y, AnalysisOptions options) {
		return covariance(x, y, options.getMissingValue(), null);
	}

	static double pairwiseWeightedCovariance(double[] x, double[] y, AnalysisOptions options) {
		return covariance(x, y, options.getMissingValue(), options.getWeights());
	}

	static double weightedCovariance(double[] x, double[] y, AnalysisOptions options) {
		return covariance(x, y, null, options.getWeights());
	}

	private static double covariance(double[] x, double[] y, Double missing, double[] weights) {
		double sumW = 0, sumWW = 0, sumX = 0, sumY = 0;
		for (int i = 0; i < x.length; i++) {
			if (missing != null && (x[i] == missing || y[i] == missing)) continue;
			double w = weights == null ? 1 : weights[i];
			sumW += w;
			sumWW += w * w;
			sumX += w * x[i];
			sumY += w * y[i];
		}
		double meanX = sumX / sumW, meanY = sumY / sumW, sum = 0;
		for (int i = 0; i < x.length; i++) {
			if (missing != null && (x[i] == missing || y[i] == missing)) continue;
			sum += (weights == null ? 1 : weights[i]) * (x[i] - meanX) * (y[i] - meanY);
		}
		return sum / (sumW - sumWW / sumW);
	}
}
