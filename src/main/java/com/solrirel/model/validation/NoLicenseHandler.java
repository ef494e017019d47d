/*
 * Stands in when no license is configured. refreshLicense builds an invalid result with an empty
 * title and hands it to the consumer. hasFeature is always false, and message, feature-request and
 * setting calls throw IllegalArgumentException.
 */
package com.solrirel.model.validation;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

import java.util.function.Consumer;

final class NoLicenseHandler implements LicenseProvider2 {
    private Consumer<License2> licenseConsumer;

    public NoLicenseHandler(Consumer<License2> licenseConsumer) {
        this.licenseConsumer = licenseConsumer;
    }

    @Override
    public License2 refreshLicense(boolean quiet) {
        // quiet is ignored, so the consumer is notified on every refresh.
        LicenseResultFactory.LicenseResultBuilder builder = new LicenseResultFactory.LicenseResultBuilder();
        builder.setTitle("");
        builder.setValid(false);
        LicenseResultFactory result = builder.build();
        this.licenseConsumer.accept(result);
        return result;
    }

    @Override
    public void onLicenseMessage(String message) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isFloatingAllowed() {
        return true;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return false;
    }

    @Override
    public void onFeatureRequested(Feature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public ServerResponse getServerState() {
        // Reports a response with true without contacting any server.
        return new ServerResponse(true, null);
    }


    @Override
    public void releaseLicense() {
        // nothing
    }

    @Override
    public String readSetting(String key) {
        throw new IllegalArgumentException();
    }

    @Override
    public void writeSetting(String key, String value) throws LicenseException {
        throw new IllegalArgumentException();
    }


}
