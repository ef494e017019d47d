/*
 * Obtains a floating license for this product from a license server through license4j and turns
 * the outcome into a License2 result that is handed to the supplied consumer. A check picks the
 * server address, releases any license held from the previous check, validates again and builds
 * the result. buildResult runs its checks in a fixed order: missing license, validation status,
 * license text, product id and version, custom signature, then the signed feature list. The
 * enabledFeatures set is shared state that only a fully successful build fills and that hasFeature
 * reads. The periodic run() callback rebuilds the result from the currently held license, and
 * shutdown or close releases it.
 */
package com.solrirel.analysis.algorithms;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseConfig;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.services.LicenseException;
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
 * A {@link FloatingLicenseCheckTimerHandler} implementation that relays the license check status using a given consumer.
 */
final class FloatingLicenseCheck extends FloatingLicenseCheckTimerHandler implements LicenseHost {

	// Public key to validate the signature of floating license on client side
	private String certificateKey =
			"30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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

	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives every result built in run(), but results from validateLicense only when the check
	 * is not silent or the result needs a dialog.
	 */
	private Consumer<License2> resultConsumer;
	private String licenseServer;
	/**
	 * Cleared at the start of every buildResult and filled only at its successful end, so any
	 * failed check leaves hasFeature answering false.
	 */
	private Set<Feature> enabledFeatures = new HashSet<>();

	public FloatingLicenseCheck(final Consumer<License2> resultConsumer) {
		this.resultConsumer = resultConsumer;
	}

	@Override
	public License2 checkLicense(final boolean silent) {
		return validateLicense(silent);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public ServerResponse onShutdown() {
		// Releasing the license before answering; the response reports success with no payload.
		releaseLicense();
		return new ServerResponse(true, null);
	}

	@Override
	public void onNotice(final String msg) {
		// Any server notice triggers a full non-silent revalidation, so the consumer always gets
		// the fresh result.
		validateLicense(false);
	}

	private License2 validateLicense(final boolean silent) {
		// get license server
		if (LicenseConfig.LICENSE_SERVER.isConfigured()) {
			// A server address set in LicenseConfig takes precedence over the one in the
			// application config.
			licenseServer = LicenseConfig.LICENSE_SERVER.getServerAddress();
		} else {
			licenseServer = AppContext.instance().getConfig().getLicenseServer();
		}
		// release previous instance of license
		releaseLicense();

		// Passing this instance registers it as the timer handler for the library's
		// floating-license checks; the edition argument is left null.
		License license = LicenseValidator.validateFloatingLicenseText(certificateKey, PRODUCT_ID, null, PRODUCT_VERSION,
				licenseServer, this);

		final License2 licenseResult = buildResult(license);
		// A silent check still reaches the consumer whenever the result's needsDialog() is true.
		if (licenseResult.needsDialog() || !silent) {
			resultConsumer.accept(licenseResult);
		}
		return licenseResult;
	}

	@Override
	public void onClose() {
		releaseLicense();
	}

	@Override
	public boolean hasFeature(final Feature feature) {
		// Runs on every call, so a blocked feature from the last successful result terminates the
		// process before any answer is given.
		exitOnBlockedFeatures();
		return enabledFeatures.contains(feature);
	}

	// terminates the application if any of these features is enabled
	private void exitOnBlockedFeatures() {
		try {
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream()
					.anyMatch(enabledFeatures::contains)) {
				try {
					// JavaFX is shut down first; the finally block calls System.exit(0) even if
					// Platform.exit throws, and that throwable is only reported.
					Platform.exit();
				} catch (final Throwable t) {
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (final LicenseException he) {
			// ignored
		}
	}

	@Override
	public void onFeature(final Feature feature) {
		// not supported
	}

	@Override
	public String readProperty(final String key) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void writeProperty(final String key, final String value) throws com.solrirel.licensing.LicenseException {
		throw new UnsupportedLicenseOperation();
	}

	private void releaseLicense() {
		// getLicense() returns the license held by the inherited handler; it is null until
		// validation has produced one.
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	@Override
	public void run() {
		// Timer callback: rebuilds the result from the held license without revalidating and
		// always passes it to the consumer.
		final License license = getLicense();
		resultConsumer.accept(buildResult(license));
	}

	private License2 buildResult(final License license) {
		enabledFeatures.clear();

		if (license == null) {
			return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		final ValidationStatus validationStatus = license.getValidationStatus();
		// Only LICENSE_EXPIRED sets the expired flag; for example
		// FLOATING_LICENSE_SERVER_NOT_AVAILABLE yields valid false, expired false and retryable
		// true.
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			return errorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED,
					isRetryableStatus(validationStatus));
		}

		final LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			return errorResult(messageFor(validationStatus), false, true);
		}
		final String licenseValidProductID = licenseText.getLicenseValidProductID();
		final String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		// Only product id SOLRIREL with version 3.0 or 4.0 passes; anything else is reported as a
		// misconfigured server.
		if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
			return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		// A 3.0 license gets past the check above only so that it is answered with the upgrade
		// message here.
		if ("3.0".equals(licenseValidProductVersion)) {
			return errorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		final String thisLicenseUser = licenseText.getUserRegisteredTo();
		final String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean isValid = false;
		// A blank or missing SIGNATURE leaves isValid false; otherwise the registered user data is
		// serialized by LicenseInfo and verified against that signature.
		if (StringUtils.isNotBlank(signature)) {
			isValid = LicenseSignatureVerifier.verify(new LicenseInfo(licenseText.getUserEMail(), thisLicenseUser,
					licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()).toBytes(), signature);
		}
		if (!isValid) {
			return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		final String featuresString = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featuresString)) {
			// FEATURES is a pipe-separated list; names that Feature.fromName maps to null are
			// dropped, so a list mixing known and unknown names enables only the known ones.
			Arrays.stream(featuresString.split("\\|")).map(Feature::fromName).filter(Objects::nonNull)
					.forEach(enabledFeatures::add);
		}
		// Expiry and maintenance dates are converted using the system default time zone.
		return new LicenseResult.Builder()
				.setFloating(true).setTitle(Messages.LicenseDialog_floating_license.translation()).setValid(true)
				.setLicenseId("" + licenseText.getLicenseID()).setUser(thisLicenseUser)
				.setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Every error result is marked floating and invalid and carries the floating-license title
	 * along with its message key and flags.
	 */
	private License2 errorResult(final ITranslationKey messageKey, final boolean expired, final boolean retryable) {
		return new LicenseResult.Builder().setValid(false).setExpired(expired).setMessage(messageKey)
				.setFloating(true).setRetryable(retryable)
				.setTitle(Messages.LicenseDialog_floating_license.translation()).build();
	}

	/**
	 * Several statuses share one message, and statuses not listed fall through to the
	 * unknown-error key.
	 */
	private ITranslationKey messageFor(final ValidationStatus validationStatus) {
		switch (validationStatus) {
		case LICENSE_VALID:
			return null;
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
			// expired licenses get an empty message
			return Messages.UNTRANSLATED("");
		case LICENSE_INVALID:
			return Messages.LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID:
			return Messages.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
		case MISMATCH_PRODUCT_ID:
		case MISMATCH_PRODUCT_VERSION:
			return Messages.LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return Messages.LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Messages.LicenseDialog_you_are_blocked;
		default:
			// unknown license error
			return Messages.LicenseDialog_unkown_error;
		}
	}

	/**
	 * True only for the seat-count, use-time, all-in-use and server-unavailable statuses; expiry,
	 * mismatches and every other status give false.
	 */
	private boolean isRetryableStatus(final ValidationStatus validationStatus) {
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
