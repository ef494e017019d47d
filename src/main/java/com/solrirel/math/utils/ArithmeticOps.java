package com.solrirel.math.utils;

import com.solrirel.math.licensing.AnalysisOptions;

import java.util.function.DoubleBinaryOperator;

/**
 * Arithmetic on column-major value arrays. A cell where an operand is the missing-value marker
 * keeps the marker.
 */
public final class ArithmeticOps {

	private ArithmeticOps() {
	}

	public static double[] plusScalar(double[] values, double x, AnalysisOptions options) {
		return combine(values, new double[] { x }, options, Double::sum);
	}

	public static double[] minusScalar(double[] values, double x, AnalysisOptions options) {
		return combine(values, new double[] { x }, options, (a, b) -> a - b);
	}

	public static double[] divideScalar(double[] values, double divisor, AnalysisOptions options) {
		return combine(values, new double[] { divisor }, options, (a, b) -> a / b);
	}

	/**
	 * A shorter second operand is repeated, so one value per row is added to every column.
	 */
	public static double[] add(double[] values, double[] other, AnalysisOptions options) {
		return combine(values, other, options, Double::sum);
	}

	public static double[] subtract(double[] values, double[] other, AnalysisOptions options) {
		return combine(values, other, options, (a, b) -> a - b);
	}

	/**
	 * Element by element, not the matrix product.
	 */
	public static double[] multiply(double[] values, double[] other, AnalysisOptions options) {
		return combine(values, other, options, (a, b) -> a * b);
	}

	public static double[] max(double[] values, double[] other, AnalysisOptions options) {
		return combine(values, other, options, Math::max);
	}

	public static double[] min(double[] values, double[] other, AnalysisOptions options) {
		return combine(values, other, options, Math::min);
	}

	/**
	 * The product of a rows × inner and an inner × columns matrix; terms with a missing factor are
	 * left out of the sums.
	 */
	public static double[] matrixProduct(int rows, int inner, int columns, double[] a, double[] b, AnalysisOptions options) {
		Double missing = options.getMissingValue();
		double[] result = new double[rows * columns];
		for (int j = 0; j < columns; j++) {
			for (int k = 0; k < inner; k++) {
				double factor = b[j * inner + k];
				if (missing != null && factor == missing) continue;
				for (int i = 0; i < rows; i++) {
					double value = a[k * rows + i];
					if (missing == null || value != missing) result[j * rows + i] += value * factor;
				}
			}
		}
		return result;
	}

	private static double[] combine(double[] values, double[] other, AnalysisOptions options, DoubleBinaryOperator operator) {
		Double missing = options.getMissingValue();
		double[] result = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			double a = values[i], b = other[i % other.length];
			result[i] = missing != null && (a == missing || b == missing) ? missing : operator.applyAsDouble(a, b);
		}
		return result;
	}
}
