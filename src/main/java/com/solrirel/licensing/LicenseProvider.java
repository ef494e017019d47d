package com.solrirel.licensing;

/**
 * Where the licence comes from (preference {@code licenseProvider}): nowhere, an online licence key,
 * or a floating licence server.
 */
public enum LicenseProvider {
	NONE, ZENTITLE, L4J
}
