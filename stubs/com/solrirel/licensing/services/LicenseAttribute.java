package com.solrirel.licensing.services;

/**
 * Stand-in for the online licence engine's attribute names, which no registry serves: only the
 * names the online key backend reads.
 */
public enum LicenseAttribute {
	LICENSE_TYPE, LICENSEE
}
