package com.solrirel.ui.activation;

import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.api.server.ServerResponse;

import java.util.function.Consumer;

final class DefaultLicenseProvider implements LicenseProvider2 {
    
    public DefaultLicenseProvider(Consumer<License2> onCreated) {
        this.onCreated = onCreated;
    }
    
    private Consumer<License2> onCreated;

    @Override
    public License2 createLicense(boolean isCloudLicensing) {
        LicenseRecord.LicenseRecordBuilder builder = new LicenseRecord.LicenseRecordBuilder();
        builder.setProductId("");
        builder.setTrial(false);
        LicenseRecord license = builder.build();
        onCreated.accept(license);
        return license;
    }

    @Override
    public void activate(String activationCode) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return false;
    }

    @Override
    public void requireFeature(Feature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public ServerResponse getServerResponse() {
        return new ServerResponse(true, null);
    }

    @Override
    public String readLicense(String activationCode) {
        throw new IllegalArgumentException();
    }

    @Override
    public void refresh() {
        
    }

    @Override
    public void applyCredentials(String username, String password) throws LicenseException {
        throw new IllegalArgumentException();
    }
    
}
