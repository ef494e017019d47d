/*
 * Obtains a floating license from a license server through the license4j validator and turns the
 * outcome into a License2 result for the application. Each validation first gives back any license
 * this handler still holds, then validates against the server taken from the startup option or the
 * settings. evaluateLicense maps the outcome to a result and refills the enabledFeatures set that
 * isFeatureEnabled reads. Results reach listeners through the consumer given at construction, from
 * validateAndNotify or from run, which re-evaluates the license held by the base class.
 */
package com.solrirel.analysis.floatinglicense;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.ErrorReporter;
import com.solrirel.StartupOption;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.context.AppContext;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.exception.LicenseCheckException;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.validation.LicenseSignatureVerifier;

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
 * authenticates a floating license
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseCallback {
	/**
	 * Key material is passed verbatim to the validator together with productId and productVersion;
	 * the embedded line breaks are part of the value, so the text must be kept exactly as is.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006" + "\n"
			+ "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0" + "\n"
			+ "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G" + "\n"
			+ "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb" + "\n"
			+ "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7" + "\n"
			+ "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f" + "\n"
			+ "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d" + "\n"
			+ "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf" + "\n"
			+ "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095" + "\n"
			+ "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10" + "\n"
			+ "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810" + "\n"
			+ "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a" + "\n" + "b5fa7f8c7909f0203010001\n";
	private static final String productId = "SOLRIREL";
	/**
	 * The validator is asked for version 4.0, but evaluateLicense also recognises license text for
	 * 3.0 so that it can report that an upgrade is needed.
	 */
	private static final String productVersion = "4.0";
	private Consumer<License2> licenseConsumer;
	private String licenseServer;
	/**
	 * Features granted by the last successful evaluation; it is cleared at the start of every
	 * evaluation, so any failed check leaves no feature enabled.
	 */
	private Set<Feature> enabledFeatures = new HashSet<>();

	public FloatingLicenseHandler(Consumer<License2> licenseConsumer) {
		super();
		this.licenseConsumer = licenseConsumer;
	}

	@Override
	public License2 checkLicense(boolean isInitialCheck) {
		return validateAndNotify(isInitialCheck);
	}

	@Override
	public boolean supportsFloating() {
		return true;
	}

	@Override
	public ServerResponse getServerStatus() {
		// Releases any held seat; the response is fixed and does not depend on contacting the
		// server.
		releaseLicense();
		return new ServerResponse(true, null);
	}

	/**
	 * A LICENSE_SERVER startup option takes precedence over the stored setting. With checkLicense
	 * true, an invalid result is still returned but the consumer is not called; with false, the
	 * consumer always hears the result.
	 */
	private License2 validateAndNotify(boolean checkLicense) {
		if (StartupOption.LICENSE_SERVER.isSet())
			licenseServer = StartupOption.LICENSE_SERVER.getValue();
		else
			licenseServer = AppContext.getInstance().getSettings().getLicenseServer();

		// Gives the previously held license back before a new one is requested.
		releaseLicense();
		// This handler is passed as the validator's final argument.
		License license = LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion,
				licenseServer, this);
		License2 result = evaluateLicense(license);
		// when checkLicense is set, listeners only hear about a valid license
		if (result.isValid() || !checkLicense) {
			licenseConsumer.accept(result);
		}
		return result;
	}

	@Override
	public void releaseFloatingSeat() {
		releaseLicense();
	}

	@Override
	public boolean isFeatureEnabled(Feature feature) {
		// A feature query can terminate the process, see exitIfBlocked, before the set is
		// consulted.
		exitIfBlocked();
		return this.enabledFeatures.contains(feature);
	}

	/**
	 * If the current enabled set contains any of the four listed features, JavaFX is shut down,
	 * any error from that is reported, and the finally block always calls System.exit(0).
	 */
	private void exitIfBlocked() {
		try {
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream()
					.anyMatch(this.enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.INSTANCE.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseCheckException e) {
			// ignore
		}

	}

	@Override
	public void onLicenseUpdate(String issue) {
		// Any update from the license service causes a full revalidation whose result reaches the
		// consumer whether it is valid or not.
		validateAndNotify(false);
	}

	@Override
	public void onFeatureChecked(Feature feature) {
		// ignore
	}

	@Override
	public String getServerProperty(String key) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void setServerProperty(String key, String value) throws LicenseException {
		throw new UnsupportedLicenseOperation();
	}

	/**
	 * Does nothing when the base class holds no license.
	 */
	private void releaseLicense() {
		License license = this.getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * Re-evaluates the license already held, without requesting a new one, always notifies the
	 * consumer and rebuilds enabledFeatures.
	 */
	public void run() {
		licenseConsumer.accept(evaluateLicense(this.getLicense()));
	}

	/**
	 * Checks run in order and the first that fails returns an invalid result: no license, a status
	 * other than valid, no license text, wrong product ID or a version outside 3.0 and 4.0,
	 * version 3.0, then a blank or unverified SIGNATURE. For example, LICENSE_EXPIRED yields an
	 * invalid result marked expired and not retryable.
	 */
	private License2 evaluateLicense(License license) {
		enabledFeatures.clear();
		if (license == null)
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID)
			return buildResult(getStatusMessage(validationStatus),
					validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));

		LicenseText licenseText = license.getLicenseText();
		// Reached only with a valid status, so the message from getStatusMessage is null here, and
		// the result is marked retryable.
		if (licenseText == null)
			return buildResult(getStatusMessage(validationStatus), false, true);

		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		if (!productId.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion))
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

		if ("3.0".equals(licenseValidProductVersion)) {
			return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}
		// validSignature
		String licenseHolder = licenseText.getUserRegisteredTo();
		String licenseSignature = licenseText.getCustomSignedFeature("SIGNATURE");
		// The signature must cover the holder's e-mail, name, country, validity period, quantity
		// and hardware ID as serialized by LicenseInfo; a blank SIGNATURE fails without calling
		// the verifier.
		boolean validSignature = StringUtils.isNotBlank(licenseSignature) && LicenseSignatureVerifier
				.verify(
						new LicenseInfo(licenseText.getUserEMail(), licenseHolder, licenseText.getUserCountry(),
								licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
								licenseText.getLicenseHardwareID()).toBytes(),
						licenseSignature);
		if (!validSignature)
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

		// extract features
		String features = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(features)) {
			Arrays.stream(features.split("\\|")).map(Feature::fromString).filter(Objects::nonNull)
					.forEach(enabledFeatures::add);
		}
		// Expiry and maintenance dates are converted to local date-times in the system time zone,
		// and the numeric license ID is turned into a string by concatenation.
		return new LicenseResultFactory.LicenseResultBuilder().floating(true)
				.licenseType(Messages.LicenseDialog_floating_license.translation()).valid(true)
				.licenseId("" + licenseText.getLicenseID()).licensee(licenseHolder)
				.expirationDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpirationDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();

	}

	/**
	 * Every failure has this shape: invalid, floating, labelled as a floating license, plus the
	 * given message, expired flag and retry flag.
	 */
	private License2 buildResult(ITranslationKey message, boolean licenseExpired, boolean retry) {
		return new LicenseResultFactory.LicenseResultBuilder().valid(false).expired(licenseExpired)
				.message(message).floating(true).retryable(retry)
				.licenseType(Messages.LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Several statuses share a message; both expiry statuses get an untranslated message,
	 * LICENSE_VALID gives null, and any status not listed falls to the unknown-error message.
	 */
	private ITranslationKey getStatusMessage(ValidationStatus validationStatus) {
		switch (validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
			return Messages.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
			return Messages.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Messages.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_NOT_FOUND:
			return Messages.LicenseDialog_license_server_not_set_up_correctly;
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Messages.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return Messages.LicenseDialog_please_check_your_system_date_and_time;
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return Messages.UNTRANSLATED("");
		case LICENSE_INVALID:
			return Messages.LicenseDialog_license_not_valid_yet;
		case LICENSE_VALID:
			return null;
		case MISMATCH_HARDWARE_ID:
			return Messages.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_VERSION:
		case MISMATCH_PRODUCT_ID:
			return Messages.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Messages.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Messages.LicenseDialog_you_are_blocked;
		default:
			return Messages.LicenseDialog_unkown_error;
		}
	}

	/**
	 * Only the four use-count, use-time, all-in-use and server-unavailable statuses may be
	 * retried; all others, including expiry and mismatches, are final.
	 */
	private boolean isRetryable(ValidationStatus validationStatus) {
		switch (validationStatus) {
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
