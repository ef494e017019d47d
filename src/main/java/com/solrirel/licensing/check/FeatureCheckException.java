package com.solrirel.licensing.check;

/**
 * A feature check could not be completed. Unchecked: the floating backend catches it around its
 * check of the features a licence must not grant.
 */
public class FeatureCheckException extends RuntimeException {

	public FeatureCheckException(String message) {
		super(message);
	}
}
