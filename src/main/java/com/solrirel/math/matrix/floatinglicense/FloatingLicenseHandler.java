/*
 * Obtains a floating license from a license server and turns the result into a License2 that goes
 * to the consumer given at construction. validateLicense picks the server, releases any license
 * already held, asks the validator and passes the answer through convert. convert also rebuilds
 * the shared features set that hasFeature reads. run() is the timer callback: it publishes a fresh
 * conversion of the currently held license, so the features set and the consumer are updated on
 * each check.
 */
package com.solrirel.math.matrix.floatinglicense;

import static com.solrirel.common.i18n.Messages.*;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseConfig;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.check.FeatureCheckException;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.support.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;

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

/**
 * Validates a floating license at a license server and keeps the features it
 * grants.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseHost {
	/**
	 * The instance initializer sets this text, and every validation request passes it to the
	 * validator unchanged.
	 */
	private String floatingLicenseText;
	{
		floatingLicenseText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
				+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n"
				+ "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n"
				+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n"
				+ "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n"
				+ "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n"
				+ "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n"
				+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n"
				+ "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n"
				+ "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n"
				+ "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n"
				+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n"
				+ "b5fa7f8c7909f0203010001\n";
	}

	/**
	 * convert checks this product id and PRODUCT_VERSION again against the text of the returned
	 * license.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";

	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives results from validateLicense and from run(), so it can be called once per explicit
	 * validation and once per timer check.
	 */
	private Consumer<License2> licenseConsumer;

	/**
	 * Overwritten on every validateLicense call, so configuration changes apply at the next
	 * validation.
	 */
	private String licenseServer;

	/**
	 * Filled only for a valid license with a correct signature, and cleared at the start of every
	 * convert, so any failed check leaves it empty.
	 */
	private Set<Feature> features = new HashSet<>();

	public FloatingLicenseHandler(Consumer<License2> licenseConsumer) {
		this.licenseConsumer = licenseConsumer;
	}

	@Override
	public License2 validate(boolean validOnly) {
		// The result is always returned to the caller, even when validOnly keeps it from the
		// consumer.
		return validateLicense(validOnly);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public ServerResponse deactivate() {
		// Reports success whether or not a license was held.
		releaseFloatingLicense();
		return new ServerResponse(true, null);
	}

	@Override
	public void activate(String message) {
		// The message is ignored, and with validOnly false the consumer hears about failures too.
		validateLicense(false);
	}

	private License2 validateLicense(boolean validOnly) {
		if (LicenseConfig.LICENSE_SERVER.isSet())
			// an explicitly configured license server takes precedence
			licenseServer = LicenseConfig.LICENSE_SERVER.getValue();
		else
			licenseServer = AppContext.getInstance().getSettings().getLicenseServer();

		// Releases the previous license before a new one is requested, so this handler never keeps
		// one license while asking for another.
		releaseFloatingLicense();
		// Passing this as the check-timer handler makes the library's periodic checks come back
		// through run().
		License2 result = convert(LicenseValidator.validateFloatingLicenseText(floatingLicenseText, PRODUCT_ID, null,
				PRODUCT_VERSION, licenseServer, this));

		// with validOnly set, only valid results are passed on
		if (result.isValid() || !validOnly)
			licenseConsumer.accept(result);
		return result;
	}

	@Override
	public void release() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(Feature feature) {
		// Any feature query can end the process when a listed feature is present.
		enforceRestrictions();
		return features.contains(feature);
	}

	private void enforceRestrictions() {
		try {
			// any of these features ends the application
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream()
					.anyMatch(features::contains))
				try {
					// System.exit in finally ends the process even when the JavaFX exit throws,
					// and that exception is reported first.
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.report(e);
				} finally {
					System.exit(0);
				}
		} catch (FeatureCheckException he) {
			// ignored
		}
	}

	@Override
	public void onFeatureUsed(Feature feature) {
		// nothing to do for floating licenses
	}

	@Override
	public String getProperty(String key) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void setProperty(String key, String value) throws LicenseException {
		throw new UnsupportedLicenseOperation();
	}

	private void releaseFloatingLicense() {
		// Null when no license is held, and then there is nothing to release.
		License license = getLicense();
		if (license != null)
			license.releaseFloatingLicense();
	}

	@Override
	public void run() {
		licenseConsumer.accept(convert(getLicense()));
	}

	/**
	 * The checks run in order and stop at the first failure: no license, a validation status other
	 * than LICENSE_VALID, missing license text, a wrong product or version, version 3.0, a bad
	 * signature. Only after all of them are features filled.
	 */
	private License2 convert(License license) {
		features.clear();
		if (license == null)
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

		var validationStatus = license.getValidationStatus();
		// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its
		// message but is not flagged.
		if (validationStatus != ValidationStatus.LICENSE_VALID)
			return errorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isRetryable(validationStatus));

		var licenseText = license.getLicenseText();

		if (licenseText == null)
			return errorResult(messageFor(validationStatus), false, true);

		var licenseProductId = licenseText.getLicenseValidProductID();
		var licenseProductVersion = licenseText.getLicenseValidProductVersion();

		// differentiate 3.0 and 4.0
		if (!PRODUCT_ID.equals(licenseProductId) || !Set.of("3.0", PRODUCT_VERSION).contains(licenseProductVersion))
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

		if ("3.0".equals(licenseProductVersion))
			return errorResult(LicenseDialog_license_server_needs_upgrade, false, false);

		// verify signature
		var userRegisteredTo = licenseText.getUserRegisteredTo();
		var storedSignature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean isValidSignature = false;
		// A blank signature leaves isValidSignature false, so the license is rejected. Otherwise
		// the signature must match data built from the email, registrant, country, validity
		// period, quantity and hardware id.
		if (StringUtils.isNotBlank(storedSignature)) {
			isValidSignature = LicenseSignatureVerifier.verify(
					new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(),
							licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
							licenseText.getLicenseHardwareID()).getSignatureData(),
					storedSignature);
		}

		if (!isValidSignature)
			return errorResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

		var featureString = licenseText.getCustomSignedFeature("FEATURES");

		if (StringUtils.isNotBlank(featureString))
			Arrays.stream(featureString.split("\\|")).map(Feature::forName).filter(Objects::nonNull)
					.forEach(features::add);

		return new ChartDescriptor.Builder().floating(true)
				.licenseType(LicenseDialog_floating_license.translation()).valid(true)
				.licenseId("" + licenseText.getLicenseID()).registeredTo(userRegisteredTo)
				.expireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
						ZoneId.systemDefault()))
				.maintenanceExpireDate(LocalDateTime
						.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Builds an invalid floating result; features were already cleared by convert.
	 */
	private License2 errorResult(ITranslationKey key, boolean expired, boolean retryable) {
		return new ChartDescriptor.Builder().valid(false).expired(expired)
				.message(key).floating(true).retryable(retryable)
				.licenseType(LicenseDialog_floating_license.translation()).build();
	}

	private ITranslationKey messageFor(ValidationStatus status) {
		// Several statuses share a message. Both expiry statuses get an untranslated key instead
		// of a dialog text, and LICENSE_VALID maps to null.
		switch (status) {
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
		case LICENSE_VALID:
			return null;
		default:
			return LicenseDialog_unkown_error;
		}
	}

	private boolean isRetryable(ValidationStatus status) {
		// Only these four statuses, where slots, use time or the server may free up later, count
		// as retryable.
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
