package com.license4j;

import java.util.Date;

/**
 * Stand-in for license4j's licence text, which no registry serves: only the members the floating
 * backend calls. The stand-in validator never hands one out; every field is empty.
 */
public final class LicenseText {

	private LicenseText() {
	}

	public String getLicenseValidProductID() {
		return null;
	}

	public String getLicenseValidProductVersion() {
		return null;
	}

	public String getUserRegisteredTo() {
		return null;
	}

	public String getUserEMail() {
		return null;
	}

	public String getUserCountry() {
		return null;
	}

	public int getLicenseValidityPeriod() {
		return 0;
	}

	public int getLicenseQuantity() {
		return 0;
	}

	public String getLicenseHardwareID() {
		return null;
	}

	public long getLicenseID() {
		return 0;
	}

	public Date getLicenseExpireDate() {
		return null;
	}

	public Date getLicenseMaintenanceExpireDate() {
		return null;
	}

	public String getCustomSignedFeature(String name) {
		return null;
	}
}
