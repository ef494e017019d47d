package com.solrirel.licensing.services;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * Stand-in for the online licence engine's error, which no registry serves: only the members the
 * online key backend calls. The stand-in engine raises none itself.
 */
public class LicenseServiceException extends RuntimeException {

	private final int code;

	public LicenseServiceException(String message, int code) {
		super(message);
		this.code = code;
	}

	public static LicenseServiceException of(ITranslationKey message) {
		return new LicenseServiceException(message.translation(), 0);
	}

	public int getCode() {
		return code;
	}
}
