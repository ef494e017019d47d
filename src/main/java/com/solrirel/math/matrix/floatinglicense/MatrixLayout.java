package com.solrirel.math.matrix.floatinglicense;

import lombok.Value;

/**
 * A significance result set on one cell of a matrix.
 */
@Value
public class MatrixLayout {
	int row;
	int column;
	SignificanceResult significance;
}
