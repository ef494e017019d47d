/*
 * Validates a floating license against a license server and turns the outcome into a License2
 * state, which is returned and also passed to resultCallback. checkLicense picks the server
 * address, releases any license already held, and validates through LicenseValidator with this
 * object as the timer handler; buildLicense2 then checks status, product version, custom signature
 * and feature list in turn. enabledFeatures is shared state that buildLicense2 clears and refills
 * and hasFeature reads. Later timer callbacks come back through run, onFailure and onRelease.
 */
package com.solrirel.ui.components.integrity;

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
import com.solrirel.licensing.services.LicenseServiceException;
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

final class FloatingLicenseCheck extends FloatingLicenseCheckTimerHandler implements LicenseHost {

    /**
     * Public key text handed unchanged to LicenseValidator for checking the server's license; it
     * is never parsed in this class.
     */
    private String publicKeyCertificate = """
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

    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";

    /**
     * Receives every License2 built by run, and those from checkLicense that are valid or were
     * requested without internet.
     */
    private Consumer<License2> resultCallback;

    /**
     * Reassigned on every checkLicense call, so a changed setting takes effect on the next
     * validation.
     */
    private String licenseServerAddress;

    /**
     * Filled only after every check in buildLicense2 passes and cleared at its start, so any
     * failed validation leaves it empty.
     */
    private Set<Feature> enabledFeatures = new HashSet<>();

    public FloatingLicenseCheck(Consumer<License2> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public License2 getLicense2(boolean internet) {
        return checkLicense(internet);
    }

    @Override
    public boolean isCheckEnabled() {
        return true;
    }

    @Override
    public ServerResponse releaseLicense() {
        // Reports success whether or not a license was actually held.
        releaseFloatingLicense();

        return new ServerResponse(true, null);
    }

    @Override
    public void onFailure(String msg) {

        // Passing false makes checkLicense hand the result to resultCallback even when it is
        // invalid.
        checkLicense(false);

    }

    private License2 checkLicense(boolean internet) {
        License2 license2;
        // A server set in LicenseConfig takes precedence over the address stored in the
        // application settings.
        if (LicenseConfig.LICENSE_SERVER.isSet()) {
            licenseServerAddress = LicenseConfig.LICENSE_SERVER.getAddress();
        } else {
            licenseServerAddress = AppContext.getInstance().settings()
                    .getLicenseServer();
        }

        // Any license held from an earlier validation is released before a new one is requested.
        releaseFloatingLicense();

        license2 = buildLicense2(LicenseValidator.validateFloatingLicenseText(
                publicKeyCertificate, PRODUCT_ID, null, PRODUCT_VERSION,
                licenseServerAddress, this));
        // With internet true an invalid result is only returned to the caller; with internet false
        // every result, valid or not, also reaches the callback.
        if (license2.isValid() || !internet) {
            resultCallback.accept(license2);
        }

        return license2;
    }

    @Override
    public void onRelease() {

        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(Feature feature) {

        // May end the process before the lookup happens.
        exitIfBlocked();

        return enabledFeatures.contains(feature);
    }

    private void exitIfBlocked() {

        // if any blocking feature is present, terminate the program
        try {
            // If any one of these four features was granted by the license, the application shuts
            // down.
            if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM,
                    Feature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
                try {
                    // JavaFX is asked to exit first; the finally block still calls System.exit(0)
                    // if that throws, so the process ends either way.
                    Platform.exit();

                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseServiceException he) {

        }
    }

    @Override
    public void onFeatureUnavailable(Feature feature) {
    }

    @Override
    public String resolveUnsupported(String method) {
        // Not supported by this host; always throws.
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void verifyCustomSignature(String text, String signature)
            throws LicenseException {

        // Signature checks here go through LicenseSignatureVerifier in buildLicense2 instead, so
        // this entry point always throws.
        throw new UnsupportedLicenseOperation();
    }

    private void releaseFloatingLicense() {
        // getLicense comes from the timer handler base class and is null when no license is held,
        // so release is skipped then.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    public void run() {

        // Rebuilds state from the license currently held and passes it to the callback whatever
        // its validity.
        resultCallback.accept(buildLicense2(getLicense()));
    }

    private License2 buildLicense2(License license) {

        // Cleared before any early return so features from a previous valid license never survive
        // a failed check.
        enabledFeatures.clear();

        // No license at all is reported as a misconfigured server, not expired and without retry.
        if (license == null) {
            return buildFailure(
                    Messages.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }

        ValidationStatus status = license.getValidationStatus();

        // Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED shares its
        // message but not the flag. Retry is offered only for the statuses isRetryable accepts.
        if (status != ValidationStatus.LICENSE_VALID) {
            return buildFailure(messageFor(status),
                    status == ValidationStatus.LICENSE_EXPIRED,
                    isRetryable(status));
        }

        LicenseText licenseText = license.getLicenseText();

        if (licenseText == null) {
            // Status is LICENSE_VALID at this point, so messageFor returns null here and the
            // failure carries no message but allows retry.
            return buildFailure(messageFor(status), false, true);
        }

        String productID = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // Only product SOLRIREL with version 3.0 or 4.0 is accepted. Version 3.0 gets an upgrade
        // message. Any other product or version is treated as a misconfigured server.
        if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0")
                .contains(productVersion)) {
            // For example version "5.0" or another product ID lands here, while "3.0" passes this
            // test and gets the upgrade message below.
            return buildFailure(
                    Messages.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        } else if ("3.0".equals(productVersion)) {
            return buildFailure(
                    Messages.LicenseDialog_license_server_needs_upgrade, false,
                    false);
        }

        String user = licenseText.getUserRegisteredTo();

        // verify signature
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        // Stays false when the SIGNATURE field is blank, which makes the license fail exactly like
        // a bad signature.
        boolean signed = false;
        if (StringUtils.isNotBlank(signature)) {

            // The six license text fields are packed into LicenseInfo, and its byte form is what
            // the signature must match.
            LicenseInfo licenseInfo = new LicenseInfo(
                    licenseText.getUserEMail(), user,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID());

            signed = LicenseSignatureVerifier.verify(licenseInfo.toBytes(),
                    signature);
        }

        if (!signed) {
            return buildFailure(
                    Messages.LicenseDialog_license_server_not_set_up_correctly,
                    false, false);
        }

        String features = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features)) {
            // Feature names are separated by '|'; for "A|B|C" each part goes through
            // Feature.fromString and those mapped to null are dropped.
            String[] split = features.split("\\|");
            // convert feature names to enum
            Arrays.stream(split).map(Feature::fromString)
                    .filter(Objects::nonNull).forEach(enabledFeatures::add);
        }

        // Reached only when status, product, version and signature all pass. The license ID is
        // turned into text by concatenation, and both expiry dates are converted to local time in
        // the system default zone.
        return new LicenseState.Builder().setCanActivate(true)
                .setTitle(
                        Messages.LicenseDialog_floating_license.translation())
                .setValid(true)
                .setLicenseId("" + licenseText.getLicenseID())
                .setUserName(user)
                .setExpiresOn(
                        LocalDateTime.ofInstant(
                                licenseText.getLicenseExpireDate().toInstant(),
                                ZoneId.systemDefault()))
                .setMaintenanceExpiresOn(LocalDateTime.ofInstant(
                        licenseText.getLicenseMaintenanceExpireDate()
                                .toInstant(),
                        ZoneId.systemDefault()))
                .build();
    }

    private License2 buildFailure(ITranslationKey message, boolean expired,
            boolean promptRetry) {
        // Every failure still allows activation and carries the floating license title; only
        // message, expired flag and retry differ.
        return new LicenseState.Builder().setValid(false).setExpired(expired)
                .setMessage(message).setCanActivate(true)
                .setRetryAllowed(promptRetry)
                .setTitle(Messages.LicenseDialog_floating_license
                        .translation())
                .build();
    }

    /**
     * Maps a validation status to the text shown to the user; LICENSE_VALID gives null, and any
     * status not listed falls to the unknown-error message.
     */
    private ITranslationKey messageFor(ValidationStatus s) {
        switch (s) {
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
            return Messages.LicenseDialog_unkown_error;
        }
    }

    /**
     * Only these four slot, time or server-availability statuses offer a retry; every other status
     * returns false.
     */
    private boolean isRetryable(ValidationStatus s) {

        return switch (s) {
        case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE,
                FLOATING_LICENSE_SERVER_NOT_AVAILABLE,
                FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED ->
            true;
        default -> false;
        };
    }

}
