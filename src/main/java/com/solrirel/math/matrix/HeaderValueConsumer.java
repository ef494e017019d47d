package com.solrirel.math.matrix;

/**
 * Receives one cell of a matrix by its row and column header.
 */
@FunctionalInterface
public interface HeaderValueConsumer<R, C> {
	void accept(R row, C column, double value);
}
