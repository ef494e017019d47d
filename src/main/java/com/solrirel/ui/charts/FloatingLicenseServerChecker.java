/*
 * Validates a floating license against a license server through license4j and turns the outcome
 * into a License2 result handed to the constructor's listener. checkLicense picks the server
 * address, releases any license the handler holds, validates, and passes the returned License to
 * buildResult. buildResult maps it to an error result or a valid one and refills the shared
 * features set that hasFeature reads. The handler passes itself to the validator, and run rebuilds
 * a result from whatever license it currently holds. Because buildResult clears features first,
 * hasFeature reflects only the latest build.
 */
package com.solrirel.ui.charts;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.ErrorReporter;
import com.solrirel.LicenseConfig;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseManager;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.support.LicenseSignatureVerifier;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the status of the floating license.
 */
final class FloatingLicenseServerChecker extends FloatingLicenseCheckTimerHandler implements Results {
	
	/**
	 * Passed unchanged as the first argument of validateFloatingLicenseText on every check.
	 */
	private String publicKey ="30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
	/**
	 * Only sent to the validator; buildResult separately accepts "3.0" or "4.0" from the license
	 * text.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	private Consumer<License2> licenseListener;
	private String licenseServer;
	/**
	 * Refilled only by buildResult after a signature check succeeds; it is cleared at the start of
	 * every build, so any error result leaves it empty.
	 */
	private Set<Feature> features = new HashSet<>();

	public FloatingLicenseServerChecker(Consumer<License2> licenseListener) {
		this.licenseListener = licenseListener;
	}
	
	@Override
	public License2 validateLicense(boolean refresh) {
		return checkLicense(refresh);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}
	
	@Override
	public ServerResponse releaseAndGetStatus() {
		// Reports success whether or not a license was actually held.
		releaseFloatingLicense();
		return new ServerResponse(true, null);
	}

	@Override
	public void refreshLicense(String reason) {
		checkLicense(false);
	}

	/**
	 * A fixed server address from LicenseConfig takes precedence over the user's settings. The
	 * listener hears about every error, but about a valid result only when refresh is false.
	 */
	private License2 checkLicense(boolean refresh) {
		if (LicenseConfig.LICENSE_SERVER.isConfigured()) { // The address of the license server is fixed
			licenseServer = LicenseConfig.LICENSE_SERVER.getServerAddress();
		} else { // The address of the license server is configurable by the user
			licenseServer = AppContext.getSettings().getLicenseSettings().getLicenseServer();
		}
		// Releases whatever license getLicense returns before a new validation is requested.
		releaseFloatingLicense();
		License2 lic = buildResult(LicenseValidator.validateFloatingLicenseText(
				publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With refresh=true a valid result is only returned, not pushed; with refresh=false the
		// listener is called every time.
		if (lic.isError() || !refresh) {
			licenseListener.accept(lic);
		}
		return lic;
	}

	@Override
	public void releaseSlot() {
		releaseFloatingLicense();
	}

	@Override
	public boolean hasFeature(Feature f) {
		// Runs on every lookup, so a blocked feature ends the application on the first feature
		// query after it appears.
		enforceBlockedFeatures();
		return features.contains(f);
	}

	// Terminates the application if the license grants one of these features.
	private void enforceBlockedFeatures() {
		try {
			var blockedFeatures = List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS);
			// If any of the four listed features is present, a JavaFX exit is attempted and any
			// failure reported; the finally block calls System.exit(0) either way.
			if (blockedFeatures.stream().anyMatch(features::contains)) {
				try {
					Platform.exit();
				} catch (Throwable e) {
					ErrorReporter.instance.report(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseManager.LicenseException ex) {
		}
	}

	@Override
	public void onFeatureCheck(Feature f) {
	}

	@Override
	public String getProperty(String name) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void setProperty(String name, String value) throws LicenseException {
		throw new UnsupportedLicenseOperation();
	}

	private void releaseFloatingLicense() {
		License license = getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

	/**
	 * Rebuilds the result from the currently held license without releasing or revalidating it,
	 * then notifies the listener.
	 */
	public void run() {
		licenseListener.accept(buildResult(this.getLicense()));
	}

	/**
	 * Checks run in order: null license, validation status, license text, product ID and version,
	 * signature, and only then feature parsing. The first failure returns an error result with
	 * features left empty.
	 */
	private License2 buildResult(License license) {
		features.clear();
		if (license == null) {
			return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		var status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag. For example,
			// FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available message,
			// expired false and temporary true.
			return errorResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isTemporaryRejection(status));
		}

		LicenseText lt = license.getLicenseText();
		// The status here is LICENSE_VALID, so messageFor returns null for the message and the
		// result is marked temporary.
		if (lt == null) {
			return errorResult(messageFor(status), false, true);
		}

		var productId = lt.getLicenseValidProductID();
		var productVersion = lt.getLicenseValidProductVersion();

		// For example, ID "SOLRIREL" with version "3.0" yields the upgrade message, while version
		// "5.0" or another ID yields the not-set-up message.
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		} else if ("3.0".equals(productVersion)) {
			return errorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		var userName = lt.getUserRegisteredTo();

		// The signature is checked against the bytes of a LicenseInfo built from six license text
		// fields; a blank or missing signature leaves verified false.
		var licSignature = lt.getCustomSignedFeature("SIGNATURE");
		boolean verified = false;
		if (StringUtils.isNotBlank(licSignature)) {
			var licInfo = new LicenseInfo(lt.getUserEMail(), userName, lt.getUserCountry(),
					lt.getLicenseValidityPeriod(), lt.getLicenseQuantity(), lt.getLicenseHardwareID());
			verified = LicenseSignatureVerifier.verify(licInfo.toBytes(), licSignature);
		}

		if (!verified) {
			return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		} else {
			var selectedFeatures = lt.getCustomSignedFeature("FEATURES");
			if (StringUtils.isNotBlank(selectedFeatures)) {
				// The FEATURES value is split on "|", and entries for which Feature.parse returns
				// null are skipped, so "A|B" adds at most two features.
				Arrays.stream(selectedFeatures.split("\\|")).map(Feature::parse).filter(f -> f != null).forEach(
						features::add);
			}
		}

		// Expiry and maintenance expiry dates are converted to local date-times in the system
		// default time zone.
		return new ServerLicenseBackend.Builder()
				.setFloating(true)
				.setTitle(Messages.LicenseDialog_floating_license.translation())
				.setValid(true)
				.setLicenseId("" + lt.getLicenseID())
				.setUserName(userName)
				.setExpireDate(LocalDateTime.ofInstant(lt.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.setMaintenanceExpireDate(LocalDateTime.ofInstant(lt.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * expiredOnly and temporary are passed through as flags; every error result is marked floating
	 * and invalid.
	 */
	private License2 errorResult(ITranslationKey message, boolean expiredOnly, boolean temporary) {
		return new ServerLicenseBackend.Builder().
				setValid(false).
				setExpired(expiredOnly).
				setMessage(message).
				setFloating(true).
				setTemporary(temporary).
				setTitle(Messages.LicenseDialog_floating_license.translation()).
				build();
	}

	private ITranslationKey messageFor(ValidationStatus status) {
		// Several statuses share one message, such as both all-in-use statuses; any status not
		// listed falls to the unknown-error message.
		return switch (status) {
			case LICENSE_VALID -> null;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> Messages.LicenseDialog_all_slots_occupied ;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Messages.LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_CLIENT_REJECTED -> Messages.LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> Messages.LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_NOT_FOUND -> Messages.LicenseDialog_license_server_not_set_up_correctly;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> Messages.LicenseDialog_license_server_is_not_available;
			case INCORRECT_SYSTEM_TIME -> Messages.LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Messages.UNTRANSLATED("");
			case LICENSE_INVALID -> Messages.LicenseDialog_license_not_valid_yet;
			case MISMATCH_HARDWARE_ID -> Messages.LicenseDialog_license_was_issued_for_another_computer;
			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION -> Messages.LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED -> Messages.LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> Messages.LicenseDialog_you_are_blocked;
			default -> Messages.LicenseDialog_unkown_error;
		};
	}

	private boolean isTemporaryRejection(ValidationStatus status) {
		// Only these four statuses count as temporary; every other status is reported as
		// non-temporary.
		return switch (status) {
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
					FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
					FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
					FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
			default -> false;
		};
	}

}
