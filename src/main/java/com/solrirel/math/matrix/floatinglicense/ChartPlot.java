/*
 * Classifies a Double matrix cell against two thresholds. It returns upperResult at or above
 * upperBound, lowerResult at or below lowerBound, and null between them or for a null value, and
 * the static factories supply preset threshold pairs.
 */
package com.solrirel.math.matrix.floatinglicense;

import com.solrirel.math.matrix.HeaderMatrix;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class ChartPlot implements CellEvaluator<Double> {
	private double lowerBound;
	private double upperBound;
	private SignificanceResult upperResult;
	private SignificanceResult lowerResult;
	
	@Override
	public SignificanceResult evaluate(int row, int column, Double value,
			HeaderMatrix<?,?,Double> matrix) {
		if (value != null) {
			// The upper test runs first, so if the bounds overlap, a value inside both ranges gets
			// upperResult.
			if (value >= upperBound)
				return upperResult;
			if (value <= lowerBound)
				return lowerResult;
		}
		return null;
	}

	public static ChartPlot nearOne() {
		return new ChartPlot(0.85, 0.9, SignificanceResult.GOOD, SignificanceResult.BAD);
	}

	public static ChartPlot large() {
		return new ChartPlot(3, 5, SignificanceResult.GOOD, SignificanceResult.BAD);
	}

	public static ChartPlot small() {
		return new ChartPlot(0.02, 0.15, SignificanceResult.BAD, SignificanceResult.GOOD);
	}
	
	public static ChartPlot balanced() {
		// The gap between the bounds is 0.0000001, so 0.7 gives GOOD, 0.7000001 and above give
		// BAD, and almost nothing falls between them.
		return new ChartPlot(0.7,0.7000001, SignificanceResult.BAD, SignificanceResult.GOOD);
	}
}
