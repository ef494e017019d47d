/*
 * License listener used when no license is configured: every result is invalid, every feature is
 * disabled, and the callbacks and operations that need a real license throw
 * IllegalArgumentException.
 */
package com.solrirel.analysis.license.floating2;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

import java.util.function.Consumer;

final class UnlicensedChecker implements LicenseCheckListener {
    private Consumer<License2> resultCallback;

    public UnlicensedChecker(Consumer<License2> resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Ignores onlyFailures and always passes the invalid result to the callback, since every
     * result it produces is a failure.
     */
    @Override
    public License2 getLicenseResult(boolean onlyFailures) {
        LicenseResult.LicenseResultBuilder result = new LicenseResult.LicenseResultBuilder();
        result.licenseType("");
        result.valid(false);

        LicenseResult licenseResult = result.build();
        this.resultCallback.accept(licenseResult);
        return licenseResult;
    }

    @Override
    public void onValidationError(String message) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isFeatureEnabled(Feature feature) {
        return false;
    }

    @Override
    public void onFeatureRejected(Feature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public ServerResponse getServerStatus() {
        return new ServerResponse(true, null);
    }

    @Override
    public String getProperty(String key) {
        throw new IllegalArgumentException();
    }

    /**
     * There is no seat to release, so this does nothing.
     */
    @Override
    public void releaseFloatingSeat() {
    }

    @Override
    public void checkSignature(String data, String signature) throws LicenseException {
        throw new IllegalArgumentException();
    }
}
