package com.solrirel.math.matrix;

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
}
