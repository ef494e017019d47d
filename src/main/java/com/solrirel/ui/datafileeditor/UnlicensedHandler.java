/*
 * Implements VariableType for running without a license: every feature query answers false,
 * release does nothing, and a status query builds a result with an empty label and hands it to the
 * listener. Refresh, server resolution, feature checks and signature verification throw
 * IllegalArgumentException, so callers must not send these through this handler.
 */
package com.solrirel.ui.datafileeditor;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.License2;

import java.util.function.Consumer;

final class UnlicensedHandler implements VariableType {
	private Consumer<License2> licenseListener;

	public UnlicensedHandler(Consumer<License2> licenseListener) {
		this.licenseListener = licenseListener;
	}

	@Override
	public License2 getLicenseStatus(boolean quiet) {
		LicenseResultFactory.LicenseResultBuilder builder = new LicenseResultFactory.LicenseResultBuilder();
		builder.setLabel("");
		builder.setFloating(false);
		LicenseResultFactory result = builder.build();
		licenseListener.accept(result);
		return result;
	}

	@Override
	public void refreshLicense(String server) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public boolean isFeatureEnabled(Feature feature) {
		return false;
	}

	@Override
	public void onFeatureCheck(Feature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public ServerResponse getServerStatus() {
		// Reports success without contacting any server.
		return new ServerResponse(true, null);
	}

	@Override
	public String resolveServer(String show) {
		throw new IllegalArgumentException();
	}

	@Override
	public void releaseLicense() {
		// nothing to release
	}

	@Override
	public void verifyFeatureSignature(String signature, String keyword) throws LicenseException {
		throw new IllegalArgumentException();
	}
}
