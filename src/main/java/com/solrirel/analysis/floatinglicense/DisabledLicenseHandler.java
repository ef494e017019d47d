/*
 * Implements LicenseCallback so that no license is ever granted: every check builds an invalid
 * result with an empty license type, features are never enabled, and the update, feature-check and
 * server-property hooks throw IllegalArgumentException.
 */
package com.solrirel.analysis.floatinglicense;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

import java.util.function.Consumer;

final class DisabledLicenseHandler implements LicenseCallback {
	private Consumer<License2> licenseConsumer;

	public DisabledLicenseHandler(Consumer<License2> licenseConsumer) {
		this.licenseConsumer = licenseConsumer;
	}

	@Override
	public License2 checkLicense(boolean isInitialCheck) {
		var builder = new LicenseResultFactory.LicenseResultBuilder();
		builder.licenseType("");
		builder.valid(false);
		LicenseResultFactory result = builder.build();
		licenseConsumer.accept(result);
		return result;
	}

	@Override
	public void onLicenseUpdate(String text) {
		throw new IllegalArgumentException();

	}

	@Override
	public void onFeatureChecked(Feature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public ServerResponse getServerStatus() {
		return new ServerResponse(true, null);
	}

	@Override
	public void releaseFloatingSeat() {

	}

	@Override
	public String getServerProperty(String key) {
		throw new IllegalArgumentException();
	}

	@Override
	public void setServerProperty(String key, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean supportsFloating() {
		return true;
	}

	@Override
	public boolean isFeatureEnabled(Feature feature) {
		return false;
	}
}
