package com.solrirel.math.matrix;

/**
 * Receives one cell of a matrix by its indexes.
 */
@FunctionalInterface
public interface PositionValueConsumer {
	void accept(int row, int column, double value);
}
