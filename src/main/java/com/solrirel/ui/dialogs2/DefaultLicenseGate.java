/*
 * Implements LicenseGate as a fixed set of answers: validity checks pass, every feature check
 * fails, and the key-related operations reject their input with IllegalArgumentException.
 * createLicense is the only method that produces a license, and it hands each license it builds to
 * the callback supplied at construction before returning it.
 */
package com.solrirel.ui.dialogs2;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

/**
 * License gate that always reports a valid state, grants no features and
 * creates an unexpired license with an empty key.
 */
final class DefaultLicenseGate implements LicenseGate {
    /**
     * Receives every license built by createLicense; it is invoked with no null check, so it must
     * be non-null before createLicense is called.
     */
    private java.util.function.Consumer<License2> callback;

    public DefaultLicenseGate(java.util.function.Consumer<License2> callback) {
        this.callback = callback;
    }

    /**
     * The refresh flag is ignored, and each call builds and announces a new license, so two calls
     * notify the callback twice.
     */
    @Override
    public License2 createLicense(boolean refresh) {
        var license = new LicenseDetails.Builder();
        license.setKey("");
        license.setExpired(false);
        var licenseCreated = license.build();
        callback.accept(licenseCreated);
        return licenseCreated;
    }

    @Override
    public void setLicenseKey(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return false;
    }

    @Override
    public void requireFeature(Feature feature) {
        // Thrown for every feature, which matches hasFeature answering false for every feature.
        throw new IllegalArgumentException();
    }

    @Override
    public ServerResponse getStatus() {
        return new ServerResponse(true, null);
    }

    @Override
    public String readProperty(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void refreshLicense() {}

    /**
     * Throws the unchecked IllegalArgumentException instead of the declared LicenseException, so a
     * caller catching only LicenseException will not catch it.
     */
    @Override
    public void activate(String key, String deviceId) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
