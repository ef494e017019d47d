/*
 * Checks a floating license against a license server through license4j and turns the outcome into
 * a License2 result that is passed to a listener. loadLicense takes the server URL from
 * LicenseConfig when one is configured, and otherwise from the user settings. It then releases any
 * seat it holds and validates the license. toLicenseResult checks the status, the product ID and
 * version and a custom signature, then fills the enabledFeatures set that isFeatureEnabled reads.
 * run sends the license currently held to the listener again, and each conversion rebuilds the
 * feature set.
 */
package com.solrirel.ui.datafileeditor;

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
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;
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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements VariableType {
	/**
	 * Key text passed to LicenseValidator on every validation in loadLicense.
	 */
	private String publicKeyText = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";

	private static final String PRODUCT_ID = "SOLRIREL";
	/**
	 * Version sent to the validator; toLicenseResult also accepts license text for 3.0, but only
	 * to report that an upgrade is needed.
	 */
	private static final String PRODUCT_VERSION = "4.0";
	private Consumer<License2> licenseListener;
	private String licenseServer;
	/**
	 * Filled only when a license passes every check in toLicenseResult, and cleared at the start
	 * of each conversion.
	 */
	private Set<Feature> enabledFeatures = new HashSet<>();
	
	
	public FloatingLicenseHandler(Consumer<License2> licenseListener) {
		this.licenseListener = licenseListener;
	}
	
	@Override
	public License2 getLicenseStatus(boolean quiet) {
		return loadLicense(quiet);
	}

	@Override
	public boolean isFloatingLicense() {
		return true;
	}

	@Override
	public ServerResponse getServerStatus() {
		// Releases the seat and reports success without asking the server anything.
		releaseSeat(); 
		return new ServerResponse(true, null);
	}

	@Override
	public void refreshLicense(String newLicenseServer) {
		// The argument is ignored; loadLicense reads the server again from config or settings, and
		// quiet=false means the listener is told even when validation fails.
		loadLicense(false);
	}
	
	private License2 loadLicense(boolean quiet) {
		// A server set in LicenseConfig takes priority over the one in the user settings.
		if (LicenseConfig.LICENSE_SERVER.isConfigured()) {
			this.licenseServer = LicenseConfig.LICENSE_SERVER.getServerUrl();
		} else {
			this.licenseServer = AppContext.getSettingsProvider().getSettings().getLicenseServer();	
		}		
		
		// Returns the seat from the previous validation before a new one is requested.
		releaseSeat();
		License2 result = toLicenseResult( 
				LicenseValidator.validateFloatingLicenseText(
						publicKeyText, 
						PRODUCT_ID, 
						null, 
						PRODUCT_VERSION, 
						licenseServer,
						this
					));
		
		// quiet only hides failures; a valid result always reaches the listener.
		if (result.isValid() || quiet == false) {
			this.licenseListener.accept(result);
		}
		return result;
	}


	@Override
	public void releaseLicense() {
		releaseSeat();
	}
	
	@Override
	public boolean isFeatureEnabled(Feature feature) {
		// Runs before every feature query, so an enabled blocked feature ends the process on the
		// first query after validation.
		exitIfBlocked();
		return enabledFeatures.contains(feature);
	}
	
	private void exitIfBlocked() {
		try {
			// If any of these four features appears in the validated feature set, the JavaFX
			// platform is shut down and the JVM exits with status 0.
			if (List.of(
					Feature.MUDKKA,
					Feature.LMADSD,
					Feature.DAKMM,
					Feature.KLUDS)
			.stream()
			.anyMatch(enabledFeatures::contains)) {
				try {
					Platform.exit();
				} 
				catch (Throwable e) {
					ErrorReporter.report(e);
				}
				finally {
					// In finally, so the JVM still exits when Platform.exit throws and the error
					// has been reported.
					System.exit(0);					
				}
			}
		} 
		catch (LicenseManager.ShutdownException he) {
			// ignore
		}
	}


	/**
	 * Intentionally does nothing.
	 */
	@Override
	public void onFeatureCheck(Feature feature) {
		
	}

	@Override
	public String resolveServer(String serverAddress) {
		throw new UnsupportedLicenseOperation();
	}

	@Override
	public void verifyFeatureSignature(String signature, String keyword) throws LicenseException {
		throw new UnsupportedLicenseOperation();		
	}
	
	private void releaseSeat() {
		// getLicense is inherited and returns the license from the last validation; while it is
		// null there is no seat to release.
		License license = this.getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}


	@Override
	public void run() {
		// Converting again also clears and refills enabledFeatures from the current license.
		licenseListener.accept(toLicenseResult(this.getLicense()));
	}
	
	
	
	private License2 toLicenseResult(License license) {
		// Cleared first, so every rejection path below leaves no feature enabled.
		enabledFeatures.clear();
		if (license == null) {
			return createResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		ValidationStatus status = license.getValidationStatus();

		if (status != ValidationStatus.LICENSE_VALID) {
			// The expired flag is set only for LICENSE_EXPIRED, not for
			// LICENSE_MAINTENANCE_EXPIRED.
			return createResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryable(status));
		}
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// The status here is LICENSE_VALID, so messageFor returns null and the retryable
			// result has no message.
			return createResult(messageFor(status), false, true);
		}

		String license_id = licenseText.getLicenseValidProductID();
		String license_vers = licenseText.getLicenseValidProductVersion();


		// Only ID SOLRIREL with version 3.0 or 4.0 passes; for example 5.0 is rejected here as
		// badly set up, while 3.0 passes and is caught by the next check.
		if (!PRODUCT_ID.equals(license_id) || !Set.of("3.0", "4.0").contains(license_vers)) {
			return createResult(Messages.LicenseDialog_license_server_not_set_up_correctly,false, false);
		} 

		if ("3.0".equals(license_vers)) {
			return createResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String licensee = licenseText.getUserRegisteredTo();
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		
		// A missing or blank SIGNATURE leaves this false, and the license is then rejected.
		boolean isVerified = false;
        if (StringUtils.isNotBlank(signature)) {
        	// The signature must match the bytes built from email, licensee, country, validity
        	// period, quantity and hardware ID, in that order.
        	isVerified = LicenseSignatureVerifier.verify(new LicenseInfo(licenseText.getUserEMail(), licensee, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID()
        			).toBytes(), signature);        	
        }
        
        
        if (!isVerified) {
        	return createResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        
        // This local shadows the field, so the set is reached through this.enabledFeatures.
        String enabledFeatures = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(enabledFeatures)) {
        	// FEATURES is split on the pipe character; names that Feature.fromName maps to null
        	// are skipped, so "A|B" can add zero, one or two features.
        	Arrays.stream(enabledFeatures.split("\\|"))
        	.map(Feature::fromName)
        	.filter(Objects::nonNull)
        	.forEach(this.enabledFeatures::add);        	
        }

        // Expiry and maintenance dates are converted into the system default time zone.
        return new LicenseResultFactory.LicenseResultBuilder()
        		.setValid(true)
        		.setLabel(Messages.LicenseDialog_floating_license.translation())
        		.setFloating(true)
        		.setLicenseId(""+licenseText.getLicenseID())
        		.setUserName(licensee)
        		.setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
        		.setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
        		.build();
	}

	/**
	 * Every failure result is marked not valid and not floating, but it keeps the floating-license
	 * label.
	 */
	private License2 createResult(ITranslationKey message, boolean expired, boolean retry) {
		return new LicenseResultFactory.LicenseResultBuilder()
				.setFloating(false)
				.setExpired(expired)
				.setMessage(message)
				.setValid(false)
				.setRetryable(retry)
				.setLabel(Messages.LicenseDialog_floating_license.translation())
				.build();
	}
	
	/**
	 * Maps license4j statuses to dialog messages; several statuses share one message, and the two
	 * expiry statuses get an UNTRANSLATED key.
	 */
	private ITranslationKey messageFor(ValidationStatus status) {
		switch (status) {
		case LICENSE_VALID:
			return null;
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
		case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
			return Messages.LicenseDialog_all_slots_occupied;
		case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
			return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
		case FLOATING_LICENSE_CLIENT_REJECTED:
		case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
			return Messages.LicenseDialog_you_are_blocked;
		case FLOATING_LICENSE_NOT_FOUND:
			return Messages.LicenseDialog_license_server_not_set_up_correctly; 
		case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return Messages.LicenseDialog_license_server_is_not_available;
		case INCORRECT_SYSTEM_TIME:
			return Messages.LicenseDialog_please_check_your_system_date_and_time; 
		case LICENSE_EXPIRED:
		case LICENSE_MAINTENANCE_EXPIRED:
			return  Messages.UNTRANSLATED("");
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
		default:
			return Messages.LicenseDialog_unkown_error;				
		}
	}
	
	/**
	 * Only seat-count limits, use-time limits and server unavailability count as retryable; all
	 * other failures are final.
	 */
	private boolean isRetryable(ValidationStatus status) {
		switch(status) {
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
