/*
 * Declares what the license dialog provides to the content it shows: license lookup and reload,
 * feature checks and enabling, and checking a key or server through checkLicense, which may throw
 * LicenseException.
 */
package com.solrirel.ui.dialogs.license;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

/**
 * Operations of the license dialog that its content can use.
 */
interface LicenseDialogHost {

	License2 getLicense(boolean reload);

	void setLicenseKey(String licenseKey);

	ServerResponse getServer();

	boolean canActivate();

	boolean hasFeature(Feature feature);

	void enableFeature(Feature feature);

	String resolveName(String defaultName);

	void refresh();

	void checkLicense(String licenseKey, String licenseServer) throws LicenseException;

}
