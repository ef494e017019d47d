/*
 * Validates a floating license against a license server and turns the outcome into a License2
 * result for a listener. checkLicense and the onRefresh callback both go through refreshLicense,
 * which picks the server address, releases any license held, validates again and converts the
 * returned license with toLicenseResult. That conversion clears and refills the shared features
 * set, so hasFeature answers from the most recent result. The onReleased and run callbacks work on
 * the license that the base class currently holds.
 */
package com.solrirel.licensecheck;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.StartupArgument;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.errors.ErrorReporter;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseChecks;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.signature.LicenseSignatureVerifier;
import com.solrirel.licensing.signature.SignedLicenseData;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * Floating license provider validated against a license server.
 */
final class UnlicensedState extends FloatingLicenseCheckTimerHandler implements LicenseProvider2 {

	/**
	 * Passed unchanged to validateFloatingLicenseText as key material for checking the server's
	 * license; the embedded line breaks are part of the value.
	 */
	private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
			"072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n" +
			"00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n" +
			"82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n" +
			"4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n" +
			"0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n" +
			"91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n" +
			"05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n" +
			"84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\n" +
			"fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\n" +
			"b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n" +
			"53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\n" +
			"b5fa7f8c7909f0203010001\n";
	
	/**
	 * Sent with every validation request; toLicenseResult also accepts license text for version
	 * 3.0, but only to report that the server needs an upgrade.
	 */
	private static final String PRODUCT_ID = "SOLRIREL";
	private static final String PRODUCT_VERSION = "4.0";
	
    /** Method to call once the state is updated or discovered */
    private Consumer<License2> listener;
    
    /** License server address in use */
    private String licenseServer;

	/**
	 * Cleared at the start of each conversion and filled only on the fully valid path, so it is
	 * empty whenever the last result was not valid.
	 */
	private Set<Feature> features = new HashSet<Feature>();
    
  
    /**
     * The listener receives results from refreshLicense and run.
     */
    public UnlicensedState(Consumer<License2> listener) {
    	this.listener = listener;
    }


    @Override
	public License2 checkLicense(boolean validOnly) {
		// validOnly only controls whether the listener is told; the result is returned either way.
		return refreshLicense(validOnly);
	}


	@Override
	public boolean isFloatingAllowed() {
		return true;
	}

	@Override
    public ServerResponse releaseServerResponse() {
        // Releases any held floating license and always answers with a successful response.
        releaseFloatingLicense();
        return new ServerResponse(true, null);
    }

    @Override
    public void onRefresh(String floatingServerResponse) {
    	// The server's response text is ignored; the license is validated again from scratch and
    	// the listener is always notified.
    	refreshLicense(false);
    }

    /**
     * Validates the floating license against the license server and notifies the listener
     * unless only valid results are to be reported.
     */
    private License2 refreshLicense(boolean notifyOnlyIfValid) {
    	// get license server
    	if (StartupArgument.LICENSE_SERVER.isConfigured()) {
    		// A configured startup argument wins over the stored setting; the address is read
    		// again on every refresh, so a changed setting applies next time.
    		licenseServer = StartupArgument.LICENSE_SERVER.getAddress();
    	} else {
    		licenseServer = AppContext.getSettings().getLicensing().getLicenseServer();
    	}
    	// release current floating license
    	releaseFloatingLicense();
    	// validate floating license
    	
        License2 result = toLicenseResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        // Example: checkLicense(true) with the server unavailable returns an invalid, retryable
        // result without calling the listener, while onRefresh passes false and always notifies.
        if (result.isValid() || !notifyOnlyIfValid) {
        	listener.accept(result);
        }
        return result;
    }

	@Override
    public void onReleased() {
		releaseFloatingLicense();
    }

	@Override
    public boolean hasFeature(Feature feature) {
    	// Asking about any feature first runs the restricted-feature check, which can end the
    	// process.
    	exitIfRestrictedFeatures();
    	return features.contains(feature);
    }

    private void exitIfRestrictedFeatures() {
    	try {
			// If the current set holds any of the four listed features, finally calls
			// System.exit(0) whether or not Platform.exit throws, so the process ends on both
			// paths; a CheckFailedException from this block is ignored.
			if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream().anyMatch(this.features::contains)) {
				l1: {
					try {
						Platform.exit();
					} catch (Throwable e) {
						ErrorReporter.report(e);
						break l1;
					} finally {
						System.exit(0);
					}
					return;
				}
			}
		} catch (LicenseChecks.CheckFailedException e) {
		}
	}


	@Override
	public void onFeatureUpdate(Feature feature) {
		
	}

	@Override
    public String getCustomValue(String key) {
    	// Custom values are not supported here; both getCustomValue and setValue always throw.
    	throw new UnsupportedLicenseOperation();
    }

	@Override
    public void setValue(String key, String val) throws LicenseException {
    	throw new UnsupportedLicenseOperation();
    }

	private void releaseFloatingLicense() {
		// getLicense comes from the base class and is null until a validation has stored a
		// license.
		License license = this.getLicense();
		if (license != null) {
			license.releaseFloatingLicense();
		}
	}

    /**
     * Converts the current license and notifies the listener without a validity filter; a null
     * license produces the not-set-up-correctly result.
     */
    public void run() {
    	License license = this.getLicense();
		
        listener.accept(toLicenseResult(license));
    }
    
    private License2 toLicenseResult(License license) {
		// Clearing first keeps features from an earlier valid license from surviving a failed
		// check.
		features.clear();
		
		if (license == null) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		ValidationStatus validationStatus = license.getValidationStatus();
		if (validationStatus != ValidationStatus.LICENSE_VALID) {
			// Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED does not,
			// and retryability comes from isRetryable.
			return buildResult(messageFor(validationStatus), validationStatus  == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
		}
		
		LicenseText licenseText = license.getLicenseText();
		if (licenseText == null) {
			// A valid status without license text gives messageFor(LICENSE_VALID), which is null,
			// so this result has no message but is retryable.
			return buildResult(messageFor(validationStatus), false, true);
		}
		
		String licenseValidProductID = licenseText.getLicenseValidProductID();
		String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
		
		// The product ID must match exactly and the version must be 3.0 or 4.0; for example "4.1"
		// gives not set up correctly, while "3.0" gets past here and is reported as needing an
		// upgrade.
		if (!(PRODUCT_ID.equals(licenseValidProductID) && Set.of("3.0", "4.0").contains(licenseValidProductVersion))) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}
		
		if ("3.0".equals(licenseValidProductVersion)) {
			return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
		}

		String user = licenseText.getUserRegisteredTo();
		
		// The signature covers email, user, country, validity period, quantity and hardware ID; a
		// blank signature or one that fails verification makes the result invalid.
		String signature = licenseText.getCustomSignedFeature("SIGNATURE");
		boolean signatureValid = false;
		if (StringUtils.isNotBlank(signature)) {
			signatureValid = LicenseSignatureVerifier.verify(new SignedLicenseData(
					licenseText.getUserEMail(), 
					user,
					licenseText.getUserCountry(),
					licenseText.getLicenseValidityPeriod(),
					licenseText.getLicenseQuantity(),
					licenseText.getLicenseHardwareID()
					).toBytes(), 
					signature);
		}
		if (!signatureValid) {
			return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
		}

		String featureList = licenseText.getCustomSignedFeature("FEATURES");
		if (StringUtils.isNotBlank(featureList)) {
			// Entries are split on '|' and any for which Feature.fromKey returns null are dropped;
			// for example "A|B|X" with X unknown adds two features.
			List.of(featureList.split("\\|")).stream()
					.map(Feature::fromKey)
					.filter(Objects::nonNull)
					.forEach(features::add);
		}
		
        // The license ID becomes text through string concatenation, and both expiry dates are
        // converted to local date-times in the system default time zone.
        LicenseInfo.LicenseInfoBuilder result = new LicenseInfo.LicenseInfoBuilder()
        		.setFloating(true)
        		.setTitle(Messages.LicenseDialog_floating_license.translation())
        		.setValid(true)
        		.setLicenseId(licenseText.getLicenseID()+"")
        		.setUser(user)
                .setExpiryDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setMaintenanceExpiryDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                ;
        return result.build();
	}
    
    private License2 buildResult(ITranslationKey message, boolean expired, boolean retryable) {
    	// Every invalid result is marked floating and carries the floating-license title.
    	return new LicenseInfo.LicenseInfoBuilder()
    			.setValid(false).setExpired(expired)
    			.setMessage(message)
    			.setFloating(true)
    			.setRetryable(retryable)
    			.setTitle(Messages.LicenseDialog_floating_license.translation())
    			.build();
	}


	/**
	 * Several statuses share one message; LICENSE_VALID maps to null and any status not listed
	 * maps to the unknown-error message.
	 */
	private ITranslationKey messageFor(ValidationStatus validationStatus) {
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
		case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED:
			return Messages.UNTRANSLATED("");
		case LICENSE_INVALID:
			return Messages.LicenseDialog_license_not_valid_yet;
		case MISMATCH_HARDWARE_ID:
			return Messages.LicenseDialog_license_was_issued_for_another_computer;
		case MISMATCH_PRODUCT_EDITION, MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION:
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
	 * Only the four seat, time-limit and server-availability statuses count as retryable; every
	 * other status does not.
	 */
	private boolean isRetryable(ValidationStatus validationStatus) {
		switch (validationStatus) {
		case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
			return true;
		default:
			return false;
		}
		
		
	}

    
}
