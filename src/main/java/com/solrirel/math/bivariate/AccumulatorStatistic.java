package com.solrirel.math.bivariate;

import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

/**
 * Spearman's rank correlation of the collected pairs (ties get their average rank).
 */
public class AccumulatorStatistic {

	private final double result;

	public AccumulatorStatistic(PairAccumulator pairs) {
		result = new SpearmansCorrelation().correlation(pairs.column(0), pairs.column(1));
	}

	public double getResult() {
		return result;
	}
}
