package com.solrirel.analysis.activation.remote.check;

/**
 * The discrepancy a CB-SEM model minimises: maximum likelihood or generalised least squares.
 */
public enum Estimator {
	ML, GLS
}
