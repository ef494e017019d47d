package com.solrirel.licensing;

/**
 * A licence operation (key, code or credentials) was refused.
 */
public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
}
