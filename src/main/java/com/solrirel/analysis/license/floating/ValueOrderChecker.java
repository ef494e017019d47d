/*
 * Compares a cell with its partner in the same row and reports the order as a SignificanceResult;
 * columns 0 and 1 form one pair, and columns 2 and 3 form another. In the first pair the larger
 * value is GREATER, while in the second the sense is reversed. A null result means a missing
 * value, equal values, or a column outside 0 to 3.
 */
package com.solrirel.analysis.license.floating;

import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.floatinglicense.CellEvaluator;
import com.solrirel.math.matrix.floatinglicense.SignificanceResult;

final class ValueOrderChecker implements CellEvaluator<Double> {

	@Override
	public SignificanceResult evaluate(
			int row,
			int column,
			Double value,
			HeaderMatrix<?, ?, Double> matrix) {
		if (value == null) {
			return null;
		}

		assert (value != null);

		if (column == 0) {
			if (matrix.getValueAt(row, 1) == null) {
				return null;
			}
			// Example: with 5.0 in column 0 and 3.0 in column 1, column 0 gives GREATER and column
			// 1 gives LESS.
			if (value > matrix.getValueAt(row, 1)) {
				return SignificanceResult.GREATER;
			}
			if (value < matrix.getValueAt(row, 1)) {
				return SignificanceResult.LESS;
			}
		} else if (column == 1) {
			if (matrix.getValueAt(row, 0) == null) {
				return null;
			}
			if (value > matrix.getValueAt(row, 0)) {
				return SignificanceResult.GREATER;
			}

			if (value < matrix.getValueAt(row, 0)) {
				return SignificanceResult.LESS;

			}
		} else if (column == 2) {
			if (matrix.getValueAt(row, 3) == null) {
				return null;
			}
			// Reversed: with 2.0 in column 2 and 4.0 in column 3, column 2 gives GREATER and
			// column 3 gives LESS.
			if (value < matrix.getValueAt(row, 3)) {
				return SignificanceResult.GREATER;
			}
			if (value > matrix.getValueAt(row, 3)) {
				return SignificanceResult.LESS;
			}
		} else if (column == 3) {
			if (matrix.getValueAt(row, 2) == null) {
				return null;
			}
			if (value < matrix.getValueAt(row, 2)) {
				return SignificanceResult.GREATER;
			}

			if (value > matrix.getValueAt(row, 2)) {
				return SignificanceResult.LESS;

			}
		}

		// Reached when the pair is equal or the column is not 0 to 3.
		return null;
	}

}
