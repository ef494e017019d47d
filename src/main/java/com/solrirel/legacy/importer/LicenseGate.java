/*
 * Contract for license handling: obtaining, forcing and refreshing a license; setting or
 * activating it with a key; querying and consuming features; resolving values by key; and reaching
 * the server session.
 */
package com.solrirel.legacy.importer;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

public interface LicenseGate {

    License2 acquireLicense(boolean force);

    void setLicenseKey(String licenseKey);

    boolean isLicensed();

    boolean hasFeature(Feature feature);

    void consumeFeature(Feature feature);

    ServerResponse getServerSession();

    String resolveValue(String key);

    void refreshLicense();

    void activate(String licenseKey, String activationCode) throws LicenseException;
}
