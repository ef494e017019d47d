package com.solrirel.math.matrix;

/**
 * Read access to a stored matrix whose headers are texts.
 */
public interface MatrixAccessor {

	int rows();

	int columns();

	double get(int row, int column);

	double get(String rowHeader, String columnHeader);

	String[] getRowHeaders();

	String[] getColumnHeaders();

	String getLeftCornerDescription();

	HeaderMatrix<String, String, Double> toMatrix();
}
