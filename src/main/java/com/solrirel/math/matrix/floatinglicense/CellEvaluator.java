package com.solrirel.math.matrix.floatinglicense;

import com.solrirel.math.matrix.HeaderMatrix;

/**
 * Judges one cell of a report matrix; null leaves the cell unmarked.
 */
@FunctionalInterface
public interface CellEvaluator<T> {
	SignificanceResult evaluate(int row, int column, T value, HeaderMatrix<?, ?, T> matrix);
}
