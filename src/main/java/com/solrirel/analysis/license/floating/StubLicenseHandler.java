/*
 * Provides a LicenseHandler that never grants a license. Every check yields an invalid result with
 * an empty title and reports it to the listener, and no feature counts as enabled. Error,
 * feature-request and property operations throw IllegalArgumentException.
 */
package com.solrirel.analysis.license.floating;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

import java.util.function.Consumer;

final class StubLicenseHandler implements LicenseHandler {
	private Consumer<License2> listener;

	public StubLicenseHandler(Consumer<License2> listener) {
		this.listener = listener;
	}

	@Override
	public License2 checkLicense(boolean onlyOnError) {
		LicenseResult.LicenseResultBuilder licenseResult = new LicenseResult.LicenseResultBuilder();
		licenseResult.setTitle("");
		licenseResult.setValid(false);
		LicenseResult result = licenseResult.build();
		listener.accept(result);
		return result;
	}

	@Override
	public void onLicenseError(String errorMessage) {
		throw new IllegalArgumentException();
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	@Override
	public boolean isFeatureEnabled(Feature feature) {
		return false;
	}

	@Override
	public void onFeatureRequested(Feature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public ServerResponse getServerStatus() {
		return new ServerResponse(true, null);
	}

	@Override
	public String getProperty(String name) {
		throw new IllegalArgumentException();
	}

	/**
	 * Nothing is ever held, so release does nothing.
	 */
	@Override
	public void releaseLicense() {

	}

	@Override
	public void setProperty(String name, String value)
			throws LicenseException {
		throw new IllegalArgumentException();
	}

}
