package com.solrirel.math.statistics;

import com.solrirel.math.licensing.MathUtils;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.SampleMatrix;

import java.util.List;

/**
 * The original values of bootstrapped cells as CB-SEM bootstrapping names them, from MathUtils.
 */
public final class MatrixOps {

	private MatrixOps() {
	}

	/** The named cells (by their row's label or their own). */
	public static Matrix<String, String> select(SampleMatrix<?, ?> samples, List<?> names) {
		return MathUtils.subset(samples, names);
	}

	/** Every cell the model has. */
	public static Matrix<String, String> allRows(SampleMatrix<?, ?> samples) {
		return MathUtils.specificValues(samples);
	}

	/** Every cell, for matrices kept without their original estimates. */
	public static Matrix<String, String> allValues(SampleMatrix<?, ?> samples) {
		return MathUtils.pointValues(samples);
	}
}
