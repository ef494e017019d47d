package com.solrirel.common.text;

/**
 * A value could not be encrypted or decrypted.
 */
public class LookupException extends Exception {

	public LookupException(Throwable cause) {
		super(cause);
	}
}
