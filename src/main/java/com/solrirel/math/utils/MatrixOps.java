package com.solrirel.math.utils;

import com.solrirel.analysis.AnalysisError;
import com.solrirel.math.matrix.Matrix;

import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Inverse and log-determinant of a square matrix by LU decomposition.
 */
public final class MatrixOps {

	private MatrixOps() {
	}

	/**
	 * The natural logarithm of |det|: the sum of the logs of the absolute LU pivots; -∞ for a
	 * singular matrix, which has no U.
	 */
	public static double logDeterminant(Matrix<?, ?> matrix) {
		RealMatrix u = new LUDecomposition(toReal(matrix)).getU();
		if (u == null) {
			return Double.NEGATIVE_INFINITY;
		}
		double sum = 0;
		for (int i = 0; i < u.getRowDimension(); i++) {
			sum += Math.log(Math.abs(u.getEntry(i, i)));
		}
		return sum;
	}

	/**
	 * Keeps the headers of the matrix; a singular matrix is reported and its exception rethrown.
	 */
	public static <R, C> Matrix<R, C> inverse(Matrix<R, C> matrix) {
		try {
			DecompositionSolver solver = new LUDecomposition(toReal(matrix)).getSolver();
			RealMatrix inverse = solver.getInverse();
			Matrix<R, C> result = matrix.emptyLike();
			result.forEach((int i, int j, double value) -> result.set(i, j, inverse.getEntry(i, j)));
			return result;
		} catch (SingularMatrixException e) {
			AnalysisError.SINGULAR_MATRIX.report(e);
			throw e;
		}
	}

	private static RealMatrix toReal(Matrix<?, ?> matrix) {
		RealMatrix real = MatrixUtils.createRealMatrix(matrix.rows(), matrix.columns());
		matrix.forEach((int i, int j, double value) -> real.setEntry(i, j, value));
		return real;
	}
}
