/*
 * Stands in for a license provider. createLicense builds a record with an empty key marked
 * invalid, hands it to the callback given at construction and returns it. The import, feature
 * activation, export and validation calls throw IllegalArgumentException, and the rest give fixed
 * answers.
 */
package com.solrirel.activation.report;

import com.solrirel.api.server.ServerResponse;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;

import java.util.function.Consumer;

final class LicenseProviderStub implements LicenseProvider2 {

	
	private Consumer<License2> onLicenseCreated;
	
	/**
	 * The callback is not null-checked; a null one makes createLicense throw NullPointerException.
	 */
	public LicenseProviderStub(Consumer<License2> onLicenseCreated) {
		this.onLicenseCreated  = onLicenseCreated;
	}
	
	
	@Override
	public License2 createLicense(boolean cache) {
		LicenseRecord record = 
		new LicenseRecord.LicenseRecordBuilder()
			.withLicenseKey("")
			.withValid(false)
			.build();
		// The callback sees the record before the caller gets it; the cache flag plays no part.
		onLicenseCreated.accept(record);
		return record;
		
	}

	@Override
	public void importLicense(String licenseData) {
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
	public void activateFeature(Feature feature) {
		throw new IllegalArgumentException();
	}

	@Override
	public ServerResponse getStatus() {
		return new ServerResponse(true, null);
	}

	@Override
	public String exportLicense(String string) {
		throw new IllegalArgumentException();
	}

	@Override
	public void reset() {
	}

	@Override
	public void validateLicense(String string, String string2) throws LicenseException {
		throw new IllegalArgumentException();
	}
	
}
