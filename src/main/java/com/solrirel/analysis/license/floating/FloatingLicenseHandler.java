/*
 * Obtains a floating license seat from a license server, checks it, and reports each outcome as a
 * License2 record to the listener given at construction. checkAndNotify reads the server host from
 * the application preferences and first releases any seat already held. It then asks
 * LicenseValidator to validate against that host and converts the returned License through
 * resultFromLicense. That conversion clears and refills the shared enabledFeatures set, so
 * hasFeature answers from the latest check. The timer callback run re-reports the currently held
 * license, and the property operations throw UnsupportedLicenseOperation.
 */
package com.solrirel.analysis.license.floating;

import static com.license4j.ValidationStatus.LICENSE_EXPIRED;
import static com.license4j.ValidationStatus.LICENSE_VALID;
import static com.solrirel.common.i18n.Messages.*;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.legacy.importer.LicenseGate;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.check.FeatureCheckException;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.signature.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.activation.LicenseRecord;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

public final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler
		implements LicenseGate {
	/**
	 * Key text passed to LicenseValidator on every floating validation; it is an instance field,
	 * but nothing here reassigns it.
	 */
	private String publicKey = """
			30820122300d06092a864886f70d01010105000382010f00303032301006\n\
			072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n\
			00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n\
			82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n\
			4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n\
			0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n\
			91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n\
			05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n\
			84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n\
			fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n\
			b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n\
			53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n\
			b5fa7f8c7909f0203010001
			""";
	/**
	 * The signed license text must report this product id, or it is treated as a misconfigured
	 * server.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";

	private static final String PRODUCT_VERSION = "4.0";

	private Consumer<License2> listener;
	private String licenseServer;
	/**
	 * Filled only by a fully successful resultFromLicense from the FEATURES entry; every
	 * conversion clears it first, so a failed check leaves it empty.
	 */
	private Set<Feature> enabledFeatures;

	public FloatingLicenseHandler(Consumer<License2> listener) {
		this.enabledFeatures = new HashSet<>();
		this.listener = listener;
	}

	/**
	 * Same path as setLicenseKey, except that a successful result may be kept from the listener.
	 */
	@Override
	public License2 acquireLicense(boolean onlyOnError) {
		return checkAndNotify(onlyOnError);
	}

	@Override
	public boolean isLicensed() {
		return true;
	}

	@Override
	public ServerResponse getServerSession() {
		// releases any held seat; the server is always reported as available
		releaseSeat();
		return new ServerResponse(true, null);
	}

	/**
	 * The argument is ignored; this always revalidates and notifies the listener whatever the
	 * outcome.
	 */
	@Override
	public void setLicenseKey(String errorMessage) {
		checkAndNotify(false);
	}

	/**
	 * The host is the one stored in the preferences (licenseServer). The listener
	 * is told about every result, or only failed ones when onlyOnError is set.
	 */
	private License2 checkAndNotify(boolean onlyOnError) {
			licenseServer = AppContext.getInstance().getPreferences()
					.getLicenseServer();

		// The seat from the previous validation is returned before a new one is requested.
		releaseSeat();

		// The handler itself is passed as the check-timer handler, whose run reports later
		// results; a null License from the validator becomes the misconfigured-server error.
		License2 result = resultFromLicense(LicenseValidator.validateFloatingLicenseText(publicKey,
				PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// Example: with onlyOnError true, a valid result skips the listener, while an error result
		// is still reported.
		if (result.hasError() || !onlyOnError) {
			listener.accept(result);
		}
		return result;
	}

	@Override
	public void refreshLicense() {
		releaseSeat();
	}

	@Override
	public boolean hasFeature(Feature feature) {
		// If any of the four listed features is enabled, the application shuts down here instead
		// of answering.
		exitIfBlockedFeatures();
		return enabledFeatures.contains(feature);
	}

	private void exitIfBlockedFeatures() {

		try {
			// A FeatureCheckException raised during this check is swallowed, and the method
			// returns normally.
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS)
					.stream()
					.anyMatch(enabledFeatures::contains)) {
				try {
					// JavaFX shutdown is tried first; any Throwable is reported, and the finally
					// block ends the JVM with status 0 in every case.
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {

					System.exit(0);
				}

			}
		} catch (FeatureCheckException ex) {
		}

	}

	/**
	 * Does nothing; feature use is not counted by this handler.
	 */
	@Override
	public void consumeFeature(Feature feature) {
	}

	@Override
	public String resolveValue(String name) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void activate(String name, String value)
			throws LicenseException {
		throw new UnsupportedLicenseOperation();
	}

	private void releaseSeat() {
		// Nothing is released while no license is held.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Timer callback: reconverting the held license also rebuilds enabledFeatures, and the
		// listener is always notified.
		listener.accept(resultFromLicense(getLicense()));
	}

	private License2 resultFromLicense(License license) {
		// Cleared first, so every error return below leaves no features enabled.
		enabledFeatures.clear();
		if (license == null) {
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}

		ValidationStatus status = license.getValidationStatus();
		// Expired is flagged only for LICENSE_EXPIRED, and retryable only for the four statuses
		// accepted by isRetryableStatus.
		if (status != LICENSE_VALID) {
			return errorResult(messageKeyFor(status),
					status == LICENSE_EXPIRED,
					isRetryableStatus(status));
		}

		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// Status is LICENSE_VALID here, so messageKeyFor returns null; the record carries no
			// message key but is marked retryable.
			return errorResult(messageKeyFor(status), false, true);
		}

		String productId = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();
		// Version 3.0 passes this test only so that it gets the more specific upgrade message
		// below; any other id or version is reported as a misconfigured server.
		if (!PRODUCT_ID.equals(productId) ||
				!Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}
		if ("3.0".equals(productVersion)) {
			return errorResult(LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String userName = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean verified = false;
		// A blank or missing SIGNATURE leaves verified false; otherwise the licensee fields are
		// serialized with LicenseInfo.toBytes and checked against it.
		if (StringUtils.isNotBlank(signature)) {
			verified = LicenseSignatureVerifier.verify(new LicenseInfo(
					licenseText.getUserEMail(),
					userName,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()).toBytes(), signature);
		}

		if (!verified) {
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false,
					false);
		}

		String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			// FEATURES is split on "|"; entries for which Feature.parse returns null are dropped,
			// and the rest are added.
			Arrays.stream(features.split("\\|"))
					.map(Feature::parse)
					.filter(Objects::nonNull)
					.forEach(enabledFeatures::add);
		}

		return LicenseRecord.builder()
				.setFloating(true)
				.setTitle(LicenseDialog_floating_license.translation())
				.setValid(true)
				.setLicenseId(licenseText.getLicenseID() + "")
				.setLicenseeName(userName)
				.setExpiresAt(LocalDateTime
						.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
								ZoneId.systemDefault()))
				.setMaintenanceEndsAt(LocalDateTime
						.ofInstant(licenseText.getLicenseMaintenanceExpireDate()
								.toInstant(),
								ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Builds an invalid floating record; messageKey may be null when the status was LICENSE_VALID.
	 */
	private License2 errorResult(
			ITranslationKey messageKey,
			boolean isExpired,
			boolean isRetryable) {
		return LicenseRecord.builder()
				.setValid(false)
				.setExpired(isExpired)
				.setMessage(messageKey)
				.setFloating(true)
				.setRetryable(isRetryable)
				.setTitle(LicenseDialog_floating_license.translation())
				.build();
	}

	private ITranslationKey messageKeyFor(ValidationStatus status) {
		// Several statuses share a key, such as use count reached and all in use, which both map
		// to all slots occupied; any status not listed gets the unknown-error key.
		switch (status) {
		case LICENSE_VALID:
			return null;

		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return LicenseDialog_all_slots_occupied;

		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return LicenseDialog_allowed_use_time_limit_is_reached;

		case FLOATING_LICENSE_CLIENT_REJECTED:
			return LicenseDialog_you_are_blocked;

		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return LicenseDialog_all_slots_occupied;

		case FLOATING_LICENSE_NOT_FOUND:
			return LicenseDialog_license_server_not_set_up_correctly;

		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return LicenseDialog_license_server_is_not_available;

		case INCORRECT_SYSTEM_TIME:
			return LicenseDialog_please_check_your_system_date_and_time;

		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			// Both expiry statuses carry an empty untranslated message rather than a dialog key.
			return UNTRANSLATED("");

		case LICENSE_INVALID:
			return LicenseDialog_license_not_valid_yet;

		case MISMATCH_HARDWARE_ID:
			return LicenseDialog_license_was_issued_for_another_computer;

		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return LicenseDialog_license_was_issued_for_another_software_version;

		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return LicenseDialog_license_validation_is_disabled;

		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return LicenseDialog_you_are_blocked;

		default:
			return LicenseDialog_unkown_error;
		}
	}

	/**
	 * Returns true only for the two seat-limit statuses, all-in-use, and server not available.
	 */
	private boolean isRetryableStatus(ValidationStatus status) {
		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;

		default:
			return false;
		}
	}
}
