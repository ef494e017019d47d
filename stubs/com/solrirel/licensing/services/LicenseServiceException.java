package com.solrirel.licensing.services;

import com.solrirel.common.i18n.ITranslationKey;

import java.util.Set;

/**
 * Stand-in for the online licence engine's error, which no registry serves: only the members the
 * online key backend calls. The stand-in engine raises none itself.
 */
public class LicenseServiceException extends RuntimeException {

	/** Codes the licence front-end does not report as errors; none known. */
	public static final Set<Integer> IGNORED_CODES = Set.of();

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

	/** Whether the licence front-end may offer to try again; the stand-in never asks for that. */
	public boolean isRetryable() {
		return false;
	}
}
