package com.solrirel.analysis;

/**
 * The kind of a variable that is not a plain construct or indicator of the drawn model; a plain one
 * has none (null).
 */
public enum VariableType {
	/** Copula term of a construct's scores, added by the second stage. */
	GAUSSIAN_COPULA,
	/** Product term of two constructs. */
	MODERATING_EFFECT,
	/** Square of a construct. */
	QUADRATIC_EFFECT
}
