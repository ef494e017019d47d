package com.solrirel.licensing;

/**
 * Stand-in for the online licence engine's SDK, which no registry serves: only the value types that
 * licence records of the build name. It knows no status, edition or type, so a record holding one
 * of these fields holds null.
 */
public final class LicenseManager {

	private LicenseManager() {
	}

	public enum LicenseStatus {
	}

	public enum LicenseEdition {
	}

	public enum LicenseType {
	}
}
