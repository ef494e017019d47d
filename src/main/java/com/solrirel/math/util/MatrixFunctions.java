package com.solrirel.math.util;

import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

/**
 * Small matrix helpers of the GSCA estimation.
 */
public final class MatrixFunctions {

	private MatrixFunctions() {
	}

	/** The identity matrix over the given elements (rows and columns). */
	public static <R> Matrix<R, R> identity(List<R> elements) {
		Matrix<R, R> result = new Matrix<>(elements, elements);
		result.fillDiagonal(1);
		return result;
	}

	/** The sum of the squared entries (missing values left out as the options say). */
	public static double sumOfSquares(Matrix<?, ?> matrix, AnalysisOptions options) {
		return EffectStats.sumOfSquares(matrix.getData(), options);
	}
}
