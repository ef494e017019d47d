package com.solrirel.math.licensing;

import com.solrirel.math.matrix.DenseMatrix;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * Copies between the program's column-major matrices and commons-math RealMatrix.
 */
final class MatrixConversion {

	private MatrixConversion() {
	}

	static RealMatrix toRealMatrix(Matrix<?, ?> matrix) {
		return fromColumnMajor(matrix.rows(), matrix.columns(), matrix.getData());
	}

	static RealMatrix denseToRealMatrix(DenseMatrix<?, ?> matrix) {
		return fromColumnMajor(matrix.rows(), matrix.columns(), matrix.getData());
	}

	private static RealMatrix fromColumnMajor(int rows, int columns, double[] data) {
		RealMatrix result = new Array2DRowRealMatrix(rows, columns);
		for (int j = 0; j < columns; j++) {
			for (int i = 0; i < rows; i++) {
				result.setEntry(i, j, data[j * rows + i]);
			}
		}
		return result;
	}

	static <R, C> Matrix<R, C> fromRealMatrix(List<R> rowHeaders, List<C> columnHeaders, RealMatrix matrix) {
		return new Matrix<>(rowHeaders, columnHeaders, columnMajor(matrix));
	}

	static <R, C> DenseMatrix<R, C> toDenseMatrix(RealMatrix matrix) {
		return new DenseMatrix<>(matrix.getRowDimension(), matrix.getColumnDimension(), columnMajor(matrix));
	}

	private static double[] columnMajor(RealMatrix matrix) {
		int rows = matrix.getRowDimension();
		double[] data = new double[rows * matrix.getColumnDimension()];
		for (int j = 0; j < matrix.getColumnDimension(); j++) {
			for (int i = 0; i < rows; i++) {
				data[j * rows + i] = matrix.getEntry(i, j);
			}
		}
		return data;
	}
}
