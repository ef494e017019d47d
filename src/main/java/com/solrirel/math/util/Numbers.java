package com.solrirel.math.util;

/**
 * Number checks of the GSCA estimation.
 */
public final class Numbers {

	/** Below this magnitude a value counts as zero. */
	public static final double ZERO = 1e-12;

	private Numbers() {
	}

	public static boolean isNonZero(double value) {
		return Math.abs(value) > ZERO;
	}
}
