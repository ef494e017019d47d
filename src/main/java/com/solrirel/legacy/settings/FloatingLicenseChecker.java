/*
 * Acquires a floating license from a license server through License4J, turns the outcome into a
 * LicenseInfo and passes it to the listener given at construction. validateLicense picks the
 * server host (config option first, then user settings), releases any license this handler holds,
 * and validates again with this object as the timer handler; License4J later calls run, which
 * converts the currently held license the same way. toResult is the only place that clears and
 * fills the enabledFeatures set, so isAllowed reflects the last validation or timer callback.
 * Validation, release and dispose all free the held license through getLicense from the License4J
 * base class.
 */
package com.solrirel.legacy.settings;

import static com.solrirel.api.enums.Translation.LicenseDialog_all_slots_occupied;
import static com.solrirel.api.enums.Translation.LicenseDialog_allowed_use_time_limit_is_reached;
import static com.solrirel.api.enums.Translation.LicenseDialog_floating_license;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_not_valid_yet;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_server_is_not_available;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_server_needs_upgrade;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_server_not_set_up_correctly;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_validation_is_disabled;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_was_issued_for_another_computer;
import static com.solrirel.api.enums.Translation.LicenseDialog_license_was_issued_for_another_software_version;
import static com.solrirel.api.enums.Translation.LicenseDialog_please_check_your_system_date_and_time;
import static com.solrirel.api.enums.Translation.LicenseDialog_unkown_error;
import static com.solrirel.api.enums.Translation.LicenseDialog_you_are_blocked;
import static com.solrirel.api.enums.Translation.UNTRANSLATED;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.NotSupportedException;
import com.solrirel.api.server.OperationResult;
import com.solrirel.app.core.SettingsManager;
import com.solrirel.app.i18n.TranslationKey;
import com.solrirel.license.Feature;
import com.solrirel.license.LicenseInfo;
import com.solrirel.license.SettingUpdateException;
import com.solrirel.license.exception.LicenseCheckException;
import com.solrirel.license.signature.LicenseData;
import com.solrirel.license.signature.SignatureVerifier;
import com.solrirel.logging.ErrorLogger;
import com.solrirel.platform.config.options.ConfigOption;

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
 * Acts both as the application's LicenseChecker and as the License4J timer handler passed into
 * validation, so the library calls run on this same instance.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseChecker {

	/** Public key dùng để xác thực license. */
	private String licensePublicKey = """
			30820122300d06092a864886f70d01010105000382010f00303032301006
			072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0
			00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G
			82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb
			4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7
			0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f
			91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d
			05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf
			84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095
			fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10
			b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810
			53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a
			b5fa7f8c7909f0203010001
			""";

	/**
	 * Must equal the product ID in the license text, otherwise toResult reports a misconfigured
	 * server.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";

	/**
	 * Sent to the server as the requested version; toResult also recognises "3.0" licenses, but
	 * only to report that the server needs an upgrade.
	 */
	private static final String PRODUCT_VERSION = "4.0";

	/**
	 * Receives results from validateLicense (subject to forceCheck) and every result from run.
	 */
	private Consumer<LicenseInfo> resultListener;

	/**
	 * Host read at the start of each validateLicense call, overwriting the previous value.
	 */
	private String licenseServer;

	/**
	 * Cleared at the start of each toResult and filled only once a license passes every check, so
	 * any failed check leaves no feature enabled.
	 */
	private Set<Feature> enabledFeatures = new HashSet<>();

	public FloatingLicenseChecker(Consumer<LicenseInfo> resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Xác thực license và trả về kết quả.
	 *
	 * @param forceCheck nếu true chỉ thông báo listener khi license hợp lệ
	 */
	@Override
	public LicenseInfo checkLicense(boolean forceCheck) {
		// Delegates to validateLicense, which may also notify the listener.
		return validateLicense(forceCheck);
	}

	/** Luôn true cho FloatingLicenseChecker. */
	@Override
	public boolean isFloating() {
		return true;
	}

	/** Giải phóng floating license. */
	@Override
	public OperationResult release() {
		// Release license
		releaseLicense();

		// Always success
		return new OperationResult(true, null);
	}

	@Override
	public void recheckLicense(String reason) {
		// The reason is not used; a recheck always notifies the listener because forceCheck is
		// false.
		validateLicense(false);
	}

	/**
	 * Xác thực license.
	 * 
	 * @param forceCheck nếu true chỉ thông báo listener khi license hợp lệ
	 */
	private LicenseInfo validateLicense(boolean forceCheck) {
		// Get HOST setting of the license server
		if (ConfigOption.LICENSE_SERVER.isDefined()) {
			// Use the configured option first
			licenseServer = ConfigOption.LICENSE_SERVER.getValue();
		} else {
			// Fallback to user settings
			licenseServer = SettingsManager.getInstance().getSettings()
					.getLicenseServer();
		}

		// Release the existent license
		releaseLicense();

		// Acquire new license
		LicenseInfo result = toResult(LicenseValidator.validateFloatingLicenseText(this.licensePublicKey,
				PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
		// With forceCheck false every result reaches the listener, for example a
		// server-unavailable result; with true a failed result goes only to the caller.
		if (result.isLicensed() || !forceCheck) {
			resultListener.accept(result);
		}
		return result;
	}

	/** Giải phóng floating license. */
	@Override
	public void dispose() {
		// Frees the held license just as release does, without building a result.
		releaseLicense();
	}

	/**
	 * Kiểm tra feature license có được bật không.
	 *
	 * @param feature Feature cần kiểm tra
	 * @return true nếu feature enable
	 */
	@Override
	public boolean isAllowed(Feature feature) {
		// Runs on every feature query, so if the last result enabled any of the four features
		// listed there the application shuts down instead of answering.
		exitIfBlocked();

		return enabledFeatures.contains(feature);
	}

	private void exitIfBlocked() {
		try {
			// Looks only at the set left by the last toResult; an empty set never triggers the
			// exit.
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM,
					Feature.KLUDS).stream()
					.anyMatch(f -> enabledFeatures.contains(f))) {
				try {
					// The JavaFX exit is tried first; the finally block ends the JVM with status 0
					// even if it throws.
					Platform.exit();
				} catch (Throwable e) {
					ErrorLogger.log(e);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseCheckException e) {
			// ignore
		}
	}

	/**
	 * Rejected features need no handling here.
	 */
	@Override
	public void onRejected(Feature feature) {
		// Do nothing
	}

	@Override
	public String getProperty(String property) {
		// Floating licenses expose no readable properties; every call throws.
		throw new NotSupportedException();
	}

	@Override
	public void updateSetting(String property, String value) throws SettingUpdateException {
		throw new NotSupportedException();
	}

	/**
	 * Does nothing when getLicense returns null.
	 */
	private void releaseLicense() {
		License license = this.getLicense();
		if (license != null) {
			// Release the license
			license.releaseFloatingLicense();
		}
	}

	/** License4J timer handler trigger callback */
	public void run() {
		// Convert to LicenseInfo
		LicenseInfo result = toResult(this.getLicense());

		// Notify
		resultListener.accept(result);
	}

	/**
	 * Checks in order the null license, the validation status, the license text, product ID and
	 * version, then the custom signature; the first failing check returns an unlicensed result.
	 */
	private LicenseInfo toResult(License license) {
		// Reset
		enabledFeatures.clear();

		// Check null license
		if (license == null) {
			return buildResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		// Validation status
		ValidationStatus status = license.getValidationStatus();
		// Only LICENSE_EXPIRED marks the result expired, and only the four statuses in isRetryable
		// allow a retry; LICENSE_MAINTENANCE_EXPIRED is neither.
		if (status != ValidationStatus.LICENSE_VALID) {
			return buildResult(translateStatus(status),
					status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
		}

		// Check license text
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// Here status is LICENSE_VALID, which translateStatus maps to null, so this result has
			// no message but is retryable.
			return buildResult(translateStatus(status), false, true);
		}

		// Check product ID and product Version
		String productId = licenseText.getLicenseValidProductID();
		String productVersion = licenseText.getLicenseValidProductVersion();
		// For example a text with product SOLRIREL and version "3.0" passes here and is stopped
		// below with the upgrade message, while version "5.0" fails here.
		if (!PRODUCT_ID.equals(productId)
				|| !Set.of("3.0", PRODUCT_VERSION).contains(productVersion)) {
			return buildResult(LicenseDialog_license_server_not_set_up_correctly, false, false);

		}
		if ("3.0".equals(productVersion)) {
			return buildResult(LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String owner = licenseText.getUserRegisteredTo();
		// The SIGNATURE feature covers e-mail, owner, country, validity period, quantity and
		// hardware ID; a blank or missing signature leaves signatureVerified false.
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureVerified = false;
		if (StringUtils.isNotBlank(signature)) {
			signatureVerified = SignatureVerifier.verify(
					new LicenseData(licenseText.getUserEMail(), owner,
							licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
							licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID())
							.toSignatureInput(),
					signature);
		}
		// A valid License4J status is not enough: without a matching signature the license is
		// reported as a misconfigured server.
		if (!signatureVerified) {
			return buildResult(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		// Retrieve enabled features
		String fstr = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(fstr)) {
			// FEATURES is a pipe-separated list of names; names that Feature.fromName maps to null
			// are skipped and repeats collapse in the set, so "A|unknown|A" enables just A when A
			// is a known name.
			Arrays.stream(fstr.split("\\|"))
					.map(Feature::fromName)
					.filter(Objects::nonNull)
					.forEach(enabledFeatures::add);
		}

		// Both expiry dates are converted through their instants into local date-times in the
		// system default zone.
		return new DefaultLicenseInfo.Builder().floating(true)
				.licenseType(LicenseDialog_floating_license.translation())
				.licensed(true)
				.licenseId("" + licenseText.getLicenseID())
				.registeredTo(owner)
				.expireDate(LocalDateTime
						.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
								ZoneId.systemDefault()))
				.maintenanceExpireDate(LocalDateTime
						.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
								ZoneId.systemDefault()))
				.build();
	}

	/**
	 * Builds an unlicensed floating result; expired and canRetry go straight into the builder.
	 */
	private LicenseInfo buildResult(TranslationKey status, boolean expired,
			boolean canRetry) {
		return new DefaultLicenseInfo.Builder().licensed(false)
				.expired(expired)
				.message(status)
				.floating(true)
				.retryable(canRetry)
				.licenseType(LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * Maps a License4J status to a dialog message; statuses not listed fall through to the
	 * unknown-error message.
	 */
	private TranslationKey translateStatus(ValidationStatus status) {
		return switch (status) {
			case LICENSE_VALID -> null;
			case INCORRECT_SYSTEM_TIME -> LicenseDialog_please_check_your_system_date_and_time;
			case LICENSE_INVALID -> LicenseDialog_license_not_valid_yet;
			// Both expiry statuses get an empty untranslated message.
			case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> UNTRANSLATED("");
			case MISMATCH_HARDWARE_ID -> LicenseDialog_license_was_issued_for_another_computer;
			// All three product mismatches share one message.
			case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION ->
				LicenseDialog_license_was_issued_for_another_software_version;
			case VALIDATION_REJECTED_FEATURE_DISABLED ->
				LicenseDialog_license_validation_is_disabled;
			case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION -> LicenseDialog_you_are_blocked;
			// An IP block and a rejected client show the same blocked message.
			case FLOATING_LICENSE_CLIENT_REJECTED -> LicenseDialog_you_are_blocked;
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
				LicenseDialog_license_server_is_not_available;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> LicenseDialog_all_slots_occupied;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED ->
				LicenseDialog_allowed_use_time_limit_is_reached;
			case FLOATING_LICENSE_NOT_FOUND ->
				LicenseDialog_license_server_not_set_up_correctly;
			// Both "no free slot" statuses share the same message.
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> LicenseDialog_all_slots_occupied;
			default -> LicenseDialog_unkown_error;
		};
	}

	/**
	 * Retryable statuses are the ones tied to server availability or its slot and time limits; all
	 * others, such as hardware or product mismatches, are final.
	 */
	private boolean isRetryable(ValidationStatus status) {
		return switch (status) {
			case FLOATING_LICENSE_SERVER_NOT_AVAILABLE -> true;
			case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED -> true;
			case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> true;
			case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> true;
			default -> false;
		};
	}

}
