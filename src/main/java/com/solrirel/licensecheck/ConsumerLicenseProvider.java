package com.solrirel.licensecheck;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

import java.util.function.Consumer;

final class ConsumerLicenseProvider implements LicenseProvider2 {
	private Consumer<License2> l;

	public ConsumerLicenseProvider(Consumer<License2> l) {
		this.l = l;
	}

	@Override
	public License2 createLicense(boolean refreshIfNeeded) {
		final var builder = new LicenseInfo.LicenseInfoBuilder();
		builder.setKey("");
		builder.setLicensed(false);

		final var li = builder.build();
		l.accept(li);

		return li;
	}

	@Override
	public void setLicenseKey(String key) {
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
	public void requireFeature(Feature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public ServerResponse getStatus() {
		return new ServerResponse(true, null);
	}

	@Override
	public String readProperty(String name) {
		throw new IllegalArgumentException();
	}

	@Override
	public void refresh() {
		// intentionally left empty
	}

	@Override
	public void writeProperty(String name, String value) throws LicenseException {
		throw new IllegalArgumentException();
	}
}
