package com.solrirel.ui;

import com.solrirel.api.server.ConfirmLicenseResetJsonResponse;
import com.solrirel.api.server.ConfirmationJsonResponse;
import com.solrirel.api.server.ContactDetails;
import com.solrirel.api.server.KeyMigrationJsonResponse;
import com.solrirel.api.server.RequestLicenseResetJsonResponse;
import com.solrirel.api.server.SignupJsonResponse;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The licence/registration server client as the licence front-end calls it: sign-up, registration,
 * key migration, licence reset and usage upload. The server's address is not known (the first
 * commit's clients keep it in hidden strings and stay out of the build), so every request fails
 * with {@link LicenseBackend}. The front-end's flows that would send one are not called.
 */
final class DialogOwner {

	private static LicenseBackend unreachable() {
		return new LicenseBackend(Messages.LicenseDialog_could_not_connect_msg.translation());
	}

	void uploadUsage(Map<Feature, AtomicInteger> usageCounts) throws LicenseBackend {
		throw unreachable();
	}

	KeyMigrationJsonResponse migrateKey(String licenseKey) throws LicenseBackend {
		throw unreachable();
	}

	SignupJsonResponse signup(ContactDetails details, String machineId) throws LicenseBackend {
		throw unreachable();
	}

	SignupJsonResponse register(ContactDetails details, String machineId) throws LicenseBackend {
		throw unreachable();
	}

	RequestLicenseResetJsonResponse requestReset(String licenseKey, String machineId) throws LicenseBackend {
		throw unreachable();
	}

	ConfirmLicenseResetJsonResponse confirmReset(String licenseKey, String confirmationKey, String machineId)
			throws LicenseBackend {
		throw unreachable();
	}

	ConfirmationJsonResponse confirmEmail(String confirmationKey, String machineId) throws LicenseBackend {
		throw unreachable();
	}

	ConfirmationJsonResponse confirmSignupEmail(String confirmationKey, String machineId) throws LicenseBackend {
		throw unreachable();
	}
}
