package com.solrirel.math.licensing;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How the statistics treat the data: the missing-value marker (null: no marker), one weight per
 * case (null: unweighted) and the weight mode that picks plain, pairwise and/or weighted formulas.
 */
@Getter
@AllArgsConstructor
public class AnalysisOptions {

	public static final AnalysisOptions DEFAULT = new AnalysisOptions(null, null, WeightMode.DEFAULT);
	public static final AnalysisOptions DEFAULT_OPTIONS = DEFAULT;

	private final Double missingValue;
	private final double[] weights;
	private final WeightMode weightMode;
}
