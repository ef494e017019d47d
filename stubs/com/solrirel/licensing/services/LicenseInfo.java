package com.solrirel.licensing.services;

/**
 * Stand-in for the online licence engine's licence details, which no registry serves: only the
 * member the online key backend calls. The stand-in engine hands out none.
 */
public final class LicenseInfo {

	public boolean isOnline() {
		return false;
	}
}
