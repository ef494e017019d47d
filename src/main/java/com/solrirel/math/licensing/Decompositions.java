package com.solrirel.math.licensing;

import com.solrirel.analysis.AnalysisError;
import com.solrirel.math.matrix.Matrix;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Inverses of square matrices by LU decomposition; a singular matrix is reported and its
 * exception rethrown.
 */
public final class Decompositions {

	private Decompositions() {
	}

	/** The inverse; its rows are labelled by the columns and its columns by the rows. */
	@SuppressWarnings("unchecked")
	public static <X, Y> Matrix<X, Y> invert(Matrix<?, ?> matrix) {
		try {
			RealMatrix inverse = new LUDecomposition(MatrixConversion.toRealMatrix(matrix)).getSolver().getInverse();
			return (Matrix<X, Y>) MatrixConversion.fromRealMatrix(matrix.getColumnHeaders(), matrix.getRowHeaders(), inverse);
		} catch (SingularMatrixException e) {
			AnalysisError.SINGULAR_MATRIX.report(e);
			throw e;
		}
	}
}
