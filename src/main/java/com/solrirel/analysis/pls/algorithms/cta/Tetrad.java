package com.solrirel.analysis.pls.algorithms.cta;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.math.matrix.Matrix;

/**
 * The tetrad σ_ab σ_cd − σ_ac σ_bd of the indicators a, b, c, d (columns of the covariance
 * matrix) of one construct.
 */
record Tetrad(ILatentVariable construct, int[] indicators, String label) {

	double value(Matrix<?, ?> covariance) {
		int a = indicators[0], b = indicators[1], c = indicators[2], d = indicators[3];
		return covariance.get(a, b) * covariance.get(c, d) - covariance.get(a, c) * covariance.get(b, d);
	}

	/** The derivatives by the covariances σ_ij (i < j) of a k x k covariance matrix, in row order. */
	double[] gradient(Matrix<?, ?> covariance) {
		int k = covariance.rows(), a = indicators[0], b = indicators[1], c = indicators[2], d = indicators[3];
		double[] gradient = new double[k * (k - 1) / 2];
		gradient[pair(a, b, k)] += covariance.get(c, d);
		gradient[pair(c, d, k)] += covariance.get(a, b);
		gradient[pair(a, c, k)] -= covariance.get(b, d);
		gradient[pair(b, d, k)] -= covariance.get(a, c);
		return gradient;
	}

	private static int pair(int i, int j, int k) {
		int low = Math.min(i, j), high = Math.max(i, j);
		return low * k - low * (low + 1) / 2 + high - low - 1;
	}

	@Override
	public String toString() {
		return label;
	}
}
