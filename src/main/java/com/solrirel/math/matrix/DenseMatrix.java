package com.solrirel.math.matrix;

import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.utils.ArithmeticOps;

import java.util.Arrays;

/**
 * Values of a matrix without headers, stored column by column like {@link Matrix}.
 */
public class DenseMatrix<R, C> {

	private final int rows;
	private final int columns;
	private final double[] data;

	public DenseMatrix(int rows, int columns, double[] data) {
		assert data.length == rows * columns;
		this.rows = rows;
		this.columns = columns;
		this.data = data;
	}

	public DenseMatrix(int rows, int columns) {
		this(rows, columns, new double[rows * columns]);
	}

	public int rows() {
		return rows;
	}

	public int columns() {
		return columns;
	}

	/**
	 * Returns the backing array, not a copy.
	 */
	public double[] getData() {
		return data;
	}

	public double get(int row, int column) {
		return data[column * rows + row];
	}

	public void set(int row, int column, double value) {
		data[column * rows + row] = value;
	}

	public DenseMatrix<R, C> copy() {
		return new DenseMatrix<>(rows, columns, Arrays.copyOf(data, data.length));
	}

	public DenseMatrix<C, R> transpose() {
		DenseMatrix<C, R> result = new DenseMatrix<>(columns, rows);
		for (int j = 0; j < columns; j++) {
			for (int i = 0; i < rows; i++) {
				result.set(j, i, get(i, j));
			}
		}
		return result;
	}

	/** The matrix product this · other (not element-wise; see multiplyRecord). */
	public <Y> DenseMatrix<R, Y> multiply(DenseMatrix<C, Y> other) {
		return multiplyOn(other, AnalysisOptions.DEFAULT);
	}

	/** The matrix product this · other; the options say how missing values and weights count. */
	public <Y> DenseMatrix<R, Y> multiplyOn(DenseMatrix<?, ?> other, AnalysisOptions options) {
		assert columns == other.rows();
		return new DenseMatrix<>(rows, other.columns(),
				ArithmeticOps.matrixProduct(rows, columns, other.columns(), data, other.getData(), options));
	}

	/** The element-wise product with a matrix of the same size (e.g. a 0/1 mask). */
	public DenseMatrix<R, C> multiplyRecord(DenseMatrix<?, ?> other) {
		assert rows == other.rows() && columns == other.columns();
		double[] result = new double[data.length];
		for (int i = 0; i < data.length; i++) {
			result[i] = data[i] * other.getData()[i];
		}
		return new DenseMatrix<>(rows, columns, result);
	}

	/** The cells at the given rows of the given columns, in that order (as Matrix.subMatrix). */
	public <X, Y> DenseMatrix<X, Y> submatrix(int[] columnIndexes, int[] rowIndexes) {
		DenseMatrix<X, Y> result = new DenseMatrix<>(rowIndexes.length, columnIndexes.length);
		for (int j = 0; j < columnIndexes.length; j++) {
			for (int i = 0; i < rowIndexes.length; i++) {
				result.set(i, j, get(rowIndexes[i], columnIndexes[j]));
			}
		}
		return result;
	}

	/** The cells at the given rows of one column, as a one-column matrix. */
	public <X, Y> DenseMatrix<X, Y> rowSlice(int column, int[] rowIndexes) {
		return submatrix(new int[] { column }, rowIndexes);
	}

	public void copyColumn(int column, DenseMatrix<?, ?> source, int sourceColumn) {
		System.arraycopy(source.getData(), sourceColumn * rows, data, column * rows, rows);
	}

	public void setColumn(int column, double[] values) {
		assert values.length == rows;
		System.arraycopy(values, 0, data, column * rows, rows);
	}

	/** One column as a matrix without headers. */
	public <X, Y> Matrix<X, Y> getColumn(int column) {
		return new Matrix<>(rows, 1, Arrays.copyOfRange(data, column * rows, (column + 1) * rows));
	}
}
