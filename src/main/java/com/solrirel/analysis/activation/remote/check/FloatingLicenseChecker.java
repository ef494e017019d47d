package com.solrirel.analysis.activation.remote.check;

import static com.solrirel.common.i18n.Messages.*;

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
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.exceptions.LicenseCheckException;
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
 * Retrieves the floating license set from the floating license server
 * 
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseClientListener {

	private final static String PRODUCT_ID = "SOLRIREL";
	private final static String PRODUCT_VERSION = "4.0";
	private String licensePublicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n"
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
			+ "b5fa7f8c7909f0203010001\n" + "";
	
	private Consumer<License2> licenseCallback;

	private String licenseServer;

	//all current features enabled by the currently acquired floating license
	private Set<Feature> enabledFeatures = new HashSet<>();
	
	/**
	 * Create a new instance of the check and save the callback that receives the
	 * license results.
	 */
	public FloatingLicenseChecker(Consumer<License2> callback) {
		this.licenseCallback = callback;
	}

	@Override
	public License2 checkLicense(boolean mandatory) {		
		return validateAndNotify(mandatory);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public ServerResponse releaseFloating() {
		releaseFloatingLicense();
		return new ServerResponse(true, null);
	}

	@Override
	public void onServerChange(String server) {
		// immediately perform the validation
		validateAndNotify(false);
	}

	/**
	 * validate the current license and notify the callback if it was successful
	 * or the check is not mandatory
	 */
	private License2 validateAndNotify(boolean mandatory) {
		// read the currently set license server
		if (LicenseConfig.LICENSE_SERVER.isSet()) {
			licenseServer = LicenseConfig.LICENSE_SERVER.getValue();
						
		} else {
			licenseServer = AppContext.getInstance().getSettings().getLicenseServer();
		}
		
		releaseFloatingLicense(); // always release a floating license which might still be retained
		License license = LicenseValidator.validateFloatingLicenseText(licensePublicKey, PRODUCT_ID,
				null/* Specify a product edition name if required */, PRODUCT_VERSION, licenseServer, this);

		License2 result = buildLicenseInfo(license);
		// notify callback
		if (result.isValid() || !mandatory) {
			licenseCallback.accept(result);
		}
		return result;

	}
	

	// releases the currently held floating license
	@Override
	public void releaseOnExit() {
		
		releaseFloatingLicense();
		
	}
	
	/**
	 * return whether a certain feature is enabled with the currently acquired
	 * floating license
	 */
	@Override
	public boolean isFeatureEnabled(Feature feature) {
		exitIfBlocked();
		
		return enabledFeatures.contains(feature);
	}
	
	/**
	 * This method makes sure that SolriRel is exited if any of the account-bound
	 * features is enabled by the floating license.
	 */
	private void exitIfBlocked() {
		try {
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream()
					.anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} catch (Throwable t) {
					// this might not be available outside the GUI
					ErrorReporter.report(t);
				} finally {
					System.exit(0);
				}
			}
		} catch (LicenseCheckException he) {
			// ignored
		}

	}
	
	@Override
	public void onFeatureReleased(Feature feature) {
		//currently no features are supported to be held open.
	}

	@Override
	public String getServerText(String request) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void onLicenseEvent(String event, String message) throws LicenseException {
		throw new UnsupportedLicenseOperation();
		
	}
	
	private void releaseFloatingLicense() {
		
		License license = this.getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
		
	}

	/**
	 * Evaluates the currently held license and notifies the callback.
	 */
	public void run() {
		licenseCallback.accept(buildLicenseInfo(this.getLicense()));
		
	}

	/**
	 * helper method to build the various result objects
	 */
	private License2 buildLicenseInfo(License license) {
		enabledFeatures.clear();
		if (license == null) {
			return buildFailure(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		//everything but a valid license is an invalid license
		ValidationStatus status = license.getValidationStatus();
		if (status != ValidationStatus.LICENSE_VALID) {
			return buildFailure(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
		}
		LicenseText text = license.getLicenseText();

		if (text == null) {
			return buildFailure(messageFor(status), false, true);
		}
		String productId = text.getLicenseValidProductID();
		String productVersion = text.getLicenseValidProductVersion();
		if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
			return buildFailure(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		// license servers of version 3.0 need an upgrade
		if ("3.0".equals(productVersion)) {
			return buildFailure(LicenseDialog_license_server_needs_upgrade, false, false);
		}
		// the signature is verified against the license data
		String email = text.getUserRegisteredTo();
		String signature = text.getCustomSignedFeature("SIGNATURE");
		boolean verified = false;
		if (StringUtils.isNotBlank(signature)) {
			verified = LicenseSignatureVerifier.verify(new LicenseInfo(
					text.getUserEMail(), 
					email, 
					text.getUserCountry(), 
					text.getLicenseValidityPeriod(),
					text.getLicenseQuantity(), 
					text.getLicenseHardwareID()).toBytes(), signature);
		}
		//if the data is not verified, the signature isn't valid
		if (!verified) {
			return buildFailure(LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		// finally build the information object from the data in the license server
		String features = text.getCustomSignedFeature("FEATURES");
		//extract the allowed features from the signed data
		if (StringUtils.isNotBlank(features)) {
			Arrays.stream(features.split("\\|")).map(Feature::fromString).filter(Objects::nonNull)
					.forEach(enabledFeatures::add);
		}

		return new LicenseStatus.Builder().floating(true).licenseType(LicenseDialog_floating_license.translation())
				.valid(true).licenseId("" + text.getLicenseID()).registeredTo(email)
				.expireDate(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
				.maintenanceExpireDate(LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
				.build();
	}

	/**
	 * helper method to create a license info object for the case of an error
	 */
	private License2 buildFailure(ITranslationKey message, boolean expired, boolean retryPossible) {
		return new LicenseStatus.Builder().valid(false).expired(expired).errorMessage(message)
				.floating(true).retryPossible(retryPossible).licenseType(LicenseDialog_floating_license.translation())
				.build();
	}

	/**
	 * helper method to provide an error message suitable for the end user
	 */
	private ITranslationKey messageFor(ValidationStatus status2) {
		switch (status2) {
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
			return UNTRANSLATED("");
		case LICENSE_INVALID:
			return LicenseDialog_license_not_valid_yet;
			
		case LICENSE_MAINTENANCE_EXPIRED:
			return UNTRANSLATED("");
			
		case MISMATCH_HARDWARE_ID:
			return LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION:
			return LicenseDialog_license_was_issued_for_another_software_version;
		case MISMATCH_PRODUCT_ID:
			return LicenseDialog_license_was_issued_for_another_software_version;
		case MISMATCH_PRODUCT_VERSION:
			return LicenseDialog_license_was_issued_for_another_software_version;
		case VALIDATION_REJECTED_FEATURE_DISABLED:
			return LicenseDialog_license_validation_is_disabled;
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return LicenseDialog_you_are_blocked;
		default:
		}
		return LicenseDialog_unkown_error;
	}

	/**
	 * helper method to indicate for a certain status if the request for a floating
	 * license might be retried
	 */
	private boolean isRetryable(ValidationStatus status) {

		switch (status) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;

		}
		return false;
	}

}
