package com.solrirel.math.licensing;

/**
 * Compares doubles within an absolute tolerance; NaN equals NaN.
 */
public final class ToleranceComparer {

	public static final double TOLERANCE = 1e-10;

	private ToleranceComparer() {
	}

	public static boolean isEqual(double a, double b) {
		return isEqualWithin(a, b, TOLERANCE);
	}

	public static boolean isEqualWithin(double a, double b, double tolerance) {
		return Double.compare(a, b) == 0 || Math.abs(a - b) <= tolerance;
	}
}
