package com.solrirel.analysis;

/**
 * The results a construct shows after a run (its R² and, for indicators' blocks, its AVE); null
 * values while there are none.
 */
public interface COM4 {

	Double getRSquare();

	Double getAverageVarianceExtracted();
}
