package com.solrirel.math.licensing;

import com.solrirel.api.enums.MissingValueAlgorithmEnum;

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

	/** The value data matrices hold for a missing value (DataFileSettings.MISSING_VALUE_PLACEHOLDER). */
	public static final double MISSING_VALUE = -999.0;

	private final Double missingValue;
	private final double[] weights;
	private final WeightMode weightMode;

	/**
	 * The options of one data set: pairwise deletion keeps the missing-value marker in the data
	 * (the other treatments have removed or replaced it before), case weights make the mode
	 * weighted. Null weights leave the cases unweighted.
	 */
	public static AnalysisOptions create(MissingValueAlgorithmEnum missingValueAlgorithm, double[] weights) {
		boolean pairwise = missingValueAlgorithm == MissingValueAlgorithmEnum.PAIRWISE_DELETION;
		WeightMode mode = pairwise ? (weights != null ? WeightMode.PAIRWISE_WEIGHTED : WeightMode.PAIRWISE)
				: (weights != null ? WeightMode.WEIGHTED : WeightMode.DEFAULT);
		return new AnalysisOptions(pairwise ? Double.valueOf(MISSING_VALUE) : null, weights, mode);
	}
}
