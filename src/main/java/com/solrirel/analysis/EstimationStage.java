package com.solrirel.analysis;

/**
 * The stage of a two-stage estimation: the plain estimation, and the second one that is run on
 * the adjusted data of the first (Gaussian copula constructs).
 */
public enum EstimationStage {
	FIRST, SECOND
}
