/*
 * Package-private contract for license handling: loading a license with optional renewal of an
 * expired one, setting and transforming keys, checking and recording feature use, reporting server
 * status, refreshing, and activation by key and email.
 */
package com.solrirel.analysis;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

interface LicenseManager {
    License2 loadLicense(boolean renewExpired);

    void setLicenseKey(String key);

    boolean isLicensed();

    boolean isFeatureAvailable(Feature feature);

    void recordFeatureUse(Feature feature);

    ServerResponse getStatus();

    String transformKey(String key);

    void refreshLicense();

    void activate(String key, final String email) throws LicenseException;
}
