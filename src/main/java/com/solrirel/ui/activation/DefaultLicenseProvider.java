package com.solrirel.ui.activation;

import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.legacy.importer.LicenseGate;

import java.util.function.Consumer;

public final class DefaultLicenseProvider implements LicenseGate {
    
    public DefaultLicenseProvider(Consumer<License2> onCreated) {
        this.onCreated = onCreated;
    }
    
    private Consumer<License2> onCreated;

    @Override
    public License2 acquireLicense(boolean isCloudLicensing) {
        LicenseRecord.LicenseRecordBuilder builder = new LicenseRecord.LicenseRecordBuilder();
        builder.setProductId("");
        builder.setTrial(false);
        LicenseRecord license = builder.build();
        onCreated.accept(license);
        return license;
    }

    @Override
    public void setLicenseKey(String activationCode) {
        throw new IllegalArgumentException();
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public boolean hasFeature(Feature feature) {
        return false;
    }

    @Override
    public void consumeFeature(Feature feature) {
        throw new IllegalArgumentException();
    }

    @Override
    public ServerResponse getServerSession() {
        return new ServerResponse(true, null);
    }

    @Override
    public String resolveValue(String activationCode) {
        throw new IllegalArgumentException();
    }

    @Override
    public void refreshLicense() {
        
    }

    @Override
    public void activate(String username, String password) throws LicenseException {
        throw new IllegalArgumentException();
    }
    
}
