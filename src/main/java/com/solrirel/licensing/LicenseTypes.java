package com.solrirel.licensing;

/**
 * The kinds of licence key. The key prefixes that tell them apart are not known, so no key is
 * recognised: {@link #typeOf} answers null, which callers treat as an unknown key.
 */
public final class LicenseTypes {

	public enum LicenseType {
		SOLRIREL3_TRIAL, SOLRIREL3_SEAT, SOLRIREL3_FLOATING, SOLRIREL4_SEAT, SOLRIREL4_FLOATING, SOLRIREL4_OTHER
	}

	private LicenseTypes() {
	}

	public static LicenseType typeOf(String key) {
		return null;
	}
}
