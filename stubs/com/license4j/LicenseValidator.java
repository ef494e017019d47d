package com.license4j;

/**
 * Stand-in for license4j's validator, which no registry serves: only the member the floating
 * backend calls. It reaches no licence server: every validation answers "server not available".
 */
public final class LicenseValidator {

	private LicenseValidator() {
	}

	public static License validateFloatingLicenseText(String publicKey, String productId, String edition, String version,
			String server, FloatingLicenseCheckTimerHandler handler) {
		return new License();
	}
}
