package com.solrirel.math.matrix;

import lombok.Value;

/**
 * The position of one cell: row and column index.
 */
@Value
public class IndexPair {
	int row;
	int column;

	/** The mirrored cell (column, row). */
	public IndexPair transposed() {
		return new IndexPair(column, row);
	}
}
