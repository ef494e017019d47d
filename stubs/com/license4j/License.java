package com.license4j;

/**
 * Stand-in for license4j's validated licence, which no registry serves: only the members the
 * floating backend calls. It is always the answer of an unreachable server: no licence text, and
 * nothing to release.
 */
public final class License {

	License() {
	}

	public ValidationStatus getValidationStatus() {
		return ValidationStatus.FLOATING_LICENSE_SERVER_NOT_AVAILABLE;
	}

	public LicenseText getLicenseText() {
		return null;
	}

	/** No floating seat is ever held, so there is none to give back. */
	public void releaseFloatingLicense() {
	}
}
