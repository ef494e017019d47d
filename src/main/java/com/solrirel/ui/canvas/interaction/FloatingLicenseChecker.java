/*
 * Validates a floating license against a license server and turns the outcome into a License2
 * result that it hands to a callback. validateLicense takes the server address from LicenseConfig,
 * or from the app's license settings, releases the seat it holds, asks LicenseValidator for a new
 * floating license and passes it to buildResult. buildResult rejects bad statuses, the wrong
 * product or version, and license texts without a valid signature, then fills enabledFeatures from
 * the signed FEATURES list. The timed run() re-evaluates the license already held, and
 * isFeatureEnabled reads the feature set that the last buildResult call rebuilt.
 */
package com.solrirel.ui.canvas.interaction;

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
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.errors.LicenseCheckException;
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
 * Handles floating license checking.
 */
final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements FloatingLicenseListener {

    /**
     * Key text passed unchanged to LicenseValidator with every floating license request in
     * validateLicense.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
    /**
     * Must equal the product ID inside the license text, or buildResult rejects the license as a
     * wrongly set up server.
     */
    private static final String PRODUCT_ID = "SOLRIREL";
    /**
     * Version requested from the validator, while buildResult also recognises 3.0 texts, only to
     * reject them with the upgrade message.
     */
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives results from validateLicense, subject to its notify rule, and from every timed run.
     */
    private Consumer<License2> resultCallback;
    /**
     * Reassigned on each validateLicense call from the configured or user-set source and passed to
     * the validator.
     */
    private String licenseServer;
    /**
     * Shared between buildResult, which clears and refills it, and isFeatureEnabled, which reads
     * it, so it always reflects the last evaluated license.
     */
    private Set<Feature> enabledFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<License2> callback) {
        this.resultCallback = callback;
    }

    @Override
    public License2 checkLicense(boolean notify) {
        // notify becomes callEvenIfOk: checkLicense(true) with a valid result that needs no dialog
        // returns without calling the callback, while checkLicense(false) always calls it.
        return validateLicense(notify);
    }

    @Override
    public boolean isFloatingLicense() {
        return true;
    }

    @Override
    public ServerResponse onLicenseReleased() {
        // Gives back the held seat and reports success with no payload.
        releaseLicenseSeat();
        return new ServerResponse(true, null);
    }

    @Override
    public void onServerUpdate(String message) {
        // Revalidates with callEvenIfOk false, so the callback always receives the new result.
        validateLicense(false);

    }
    private License2 validateLicense(boolean callEvenIfOk) {

        if (LicenseConfig.LICENSE_SERVER.isConfigured()) {
            licenseServer = LicenseConfig.LICENSE_SERVER.getServerAddress();
        } else {
            licenseServer = AppContext.getContext().getLicenseSettings().getLicenseServer();
        }
        // Whatever getLicense() currently returns is given back before a new license is requested.
        releaseLicenseSeat();
        License2 result = buildResult(
                LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        if (result.shouldShowDialog() || !callEvenIfOk) {
            resultCallback.accept(result);
        }
        return result;
    }
    
    @Override
    public void releaseLicense() {
        releaseLicenseSeat();
    }


    @Override
    public boolean isFeatureEnabled(Feature feature) {
        // Runs before every lookup, so a license granting one of the listed features ends the
        // process on the first feature query.
        exitIfFeatureBlocked();
        return enabledFeatures.contains(feature);
        
    }

    // Terminates the application when the license grants one of these features
    private void exitIfFeatureBlocked() {
        try {
            if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream()
                    .anyMatch(enabledFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    // Placed in finally, so the process still exits after Platform.exit throws and
                    // the error is reported.
                    System.exit(0);
                }
            }
        } catch (LicenseCheckException ignored) {
        }
    }

    @Override
    public void onFeatureRevoked(Feature feature) {
    }

    @Override
    public String readLicenseProperty(String key) {
        // Floating licenses offer no property storage, so reading and writing both throw.
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void writeLicenseProperty(String key, String value) throws LicenseException {
        throw new UnsupportedLicenseOperation();
    }

    

    private void releaseLicenseSeat() {
        License license = getLicense();
        // Null before any license has been obtained, in which case nothing is released.
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

 
    // Timed license check
    @Override
    public void run() {
        // Unlike validateLicense, this does not contact the validator and always pushes the result
        // to the callback.
        resultCallback.accept( buildResult(getLicense()));
    }
    
    private License2 buildResult(License license) {
        // Cleared before any early return, so each failed check leaves no features enabled.
        enabledFeatures.clear();
        if (license == null) {
            // No license object at all counts as a misconfigured server, neither expired nor
            // retryable.
            return createErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // Expired is set only for LICENSE_EXPIRED; for example,
            // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available message, not
            // expired, retryable.
            return createErrorResult(messageFor(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(status));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // Status is LICENSE_VALID at this point, so messageFor returns null and the result
            // carries no message but is marked retryable.
            return createErrorResult(messageFor(status), false, true);
        }
        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();

        // Both product ID and version must match; "SOLRIREL" with version "5.0" is reported as a
        // misconfigured server.
        if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
            // Whoops, wrong license
            return createErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }

        // A server still handing out 3.0 licenses has to be upgraded
        if ("3.0".equals(productVersion)) {
            return createErrorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String client = licenseText.getUserRegisteredTo();

        // Verify signature first
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        // Stays false when SIGNATURE is blank, so an unsigned license text is rejected below.
        boolean verified = false;

        if (StringUtils.isNotBlank(signature)) {
            // The verified bytes come from these six license-text fields through
            // LicenseInfo.toBytes, checked against the SIGNATURE value.
            LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), client, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
            		licenseText.getLicenseQuantity(),licenseText.getLicenseHardwareID());
            verified = LicenseSignatureVerifier.verify(info.toBytes(), signature);
        }
        if (!verified) {
            // Whoops, fake floating license
            return createErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }

        String featureList = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featureList)) {
            // FEATURES is pipe-separated, and a name for which Feature.fromName gives null is
            // dropped, so "A|unknown|B" adds only the features that A and B resolve to, and
            // duplicates collapse in the set.
            Arrays.stream(featureList.split("\\|"))
                    .map(Feature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(enabledFeatures::add);
        }

        // Expiry and maintenance dates are converted to LocalDateTime in the system default zone
        // and must both be present.
        return new DialogOwner.Builder()
                .setFloating(true)
                .setTitle(Messages.LicenseDialog_floating_license.translation())
                .setValid(true)
                .setLicenseId("" + licenseText.getLicenseID())
                .setUser(client)
                .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Every failure result is invalid, floating and shares the floating-license title; only
     * message, expired and retryable vary.
     */
    private License2 createErrorResult(ITranslationKey msg, boolean isExpired, boolean isRetryable) {
        return new DialogOwner.Builder()
                .setValid(false)
                .setExpired(isExpired)
                .setMessage(msg)
                .setFloating(true)
                .setRetryable(isRetryable)
                .setTitle(Messages.LicenseDialog_floating_license.translation())
                .build();
    }

    private ITranslationKey messageFor(ValidationStatus status) {
        // LICENSE_VALID maps to null, and any status not listed falls through to the unknown-error
        // key.
        switch (status) {
            case LICENSE_VALID:
                return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
                return Messages.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
            case LICENSE_EXPIRED:
                return Messages.UNTRANSLATED("");
            case LICENSE_MAINTENANCE_EXPIRED:
                return Messages.UNTRANSLATED("");
            case FLOATING_LICENSE_CLIENT_REJECTED:
                return Messages.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_FOUND:
                return Messages.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return Messages.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME:
                return Messages.LicenseDialog_please_check_your_system_date_and_time;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Messages.LicenseDialog_you_are_blocked;
            case LICENSE_INVALID:
                return Messages.LicenseDialog_license_not_valid_yet;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Messages.LicenseDialog_license_validation_is_disabled;
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_EDITION:
                return Messages.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_HARDWARE_ID:
                return Messages.LicenseDialog_license_was_issued_for_another_computer;
            default:
                return Messages.LicenseDialog_unkown_error;
        }
    }

    private boolean isRetryableStatus(ValidationStatus status) {
        // Only the seat-exhausted, use-time and server-unavailable statuses are retryable; all
        // others, including mismatches and expiry, are final.
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
                return true;
            default:
                return false;
        } 
    }
}
