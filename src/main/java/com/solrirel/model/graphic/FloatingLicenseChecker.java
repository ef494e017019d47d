/*
 * Obtains and checks a floating license from a license server and turns the outcome into a
 * License2 that is handed to a callback. validate picks the server address from a startup option
 * or from saved settings. It releases any seat already held, asks LicenseValidator for a floating
 * license with this object as the timer handler, and passes the result through createLicense.
 * createLicense rebuilds the shared grantedFeatures set on every call, so isFeatureGranted
 * reflects only the most recent check. Server errors trigger a fresh non-silent validation, and
 * run reports the currently held license to the callback again.
 */
package com.solrirel.model.graphic;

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
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseManager;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.signature.LicenseSignatureVerifier;
import com.solrirel.settings.SettingsManager;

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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseListener
{
    /**
     * Key text handed unchanged to LicenseValidator.validateFloatingLicenseText as the public key
     * for checking the server's license.
     */
    private String licensePublicKey = 
            "30820122300d06092a864886f70d01010105000382010f00303032301006\n" +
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
     * Sent to the server with each request; createLicense later accepts a returned license only if
     * its product ID equals this value.
     */
    private static final String PRODUCT_ID      ="SOLRIREL";
    private static final String PRODUCT_VERSION ="4.0";



    /**
     * Receives the License2 built in run and, depending on the silent flag, the one built in
     * validate.
     */
    private Consumer<License2> licenseCallback;
    private String licenseServer;

    /**
     * Features read from the last verified license; emptied at the start of each createLicense
     * call so a failed check grants nothing.
     */
    private Set<Feature> grantedFeatures = new HashSet<>();

    public FloatingLicenseChecker(Consumer<License2> licenseCallback) {
        this.licenseCallback = licenseCallback;
    }

    @Override
    public License2 checkLicense(boolean silent) {
        return validate(silent);
    }

    @Override
    public boolean isFloatingLicense() {
        return true;
    }

    @Override
    public ServerResponse releaseAndReport() {
        releaseFloatingSeat();
        return new ServerResponse(true, null);
    }

    @Override
    public void onServerError(String message) {
        // Any server error leads to a full revalidation, and the callback is always notified
        // because silent is false.
        validate(false);
    }

    /**
     * The server address given as a startup option takes precedence over the one in the license
     * settings, and it is re-read on every call so a changed setting is used by the next check.
     */
    private License2 validate(boolean silent) {
        if(StartupOption.LICENSE_SERVER.isConfigured()) {
            this.licenseServer = StartupOption.LICENSE_SERVER.getServerAddress();
        } else {
            this.licenseServer = SettingsManager.getInstance().getLicenseSettings().getLicenseServer();
        }
        // The seat from an earlier check, if one is held, is released before a new one is
        // requested, so this client does not occupy two seats.
        releaseFloatingSeat();
        License2 result = createLicense(LicenseValidator.validateFloatingLicenseText(
				this.licensePublicKey,
                PRODUCT_ID,
				null,
                PRODUCT_VERSION,
                this.licenseServer,
                this));

        // In silent mode the callback is skipped unless the result carries a message; for example,
        // silent=true with a result whose hasMessage is false returns the result without notifying
        // anyone.
        if(result.hasMessage() || !silent) {
            licenseCallback.accept(result);
        }
        return result;
    }

    @Override
    public void releaseSeat() {
        releaseFloatingSeat();
    }

    @Override
    public boolean isFeatureGranted(Feature feature) {
        // Runs the termination check before every feature lookup, so the process ends here if the
        // current set holds any of the four listed features.
        exitIfConflicting();
        return grantedFeatures.contains(feature);
    }

    // Terminates the application if any of these features has been granted.
    private void exitIfConflicting() {
        try {
            if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream().anyMatch(grantedFeatures::contains))
                try {
                    // The JavaFX platform is asked to exit first; whether that succeeds or throws,
                    // the finally block ends the JVM with status 0.
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.instance.report(e);
                } finally {
                    System.exit(0);
                }
        } catch (LicenseManager.LicenseException ignored) {
        }
    }

    @Override
    public void onFeatureChecked(Feature feature) {
    }

    @Override
    public String readSetting(String key) {
        // Reading and writing settings is not supported by this checker and always throws
        // UnsupportedLicenseOperation.
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void writeSetting(String key, String value) throws LicenseException {
        throw new UnsupportedLicenseOperation();
    }

    private void releaseFloatingSeat() {
        License license = getLicense();
        // When getLicense returns null there is nothing to release.
        if(license!=null)
            license.releaseFloatingLicense();
    }

    /**
     * Rebuilds the result from the license currently held by the handler and always passes it to
     * the callback, regardless of the silent flag used by validate.
     */
    public void run() {
        licenseCallback.accept(createLicense(getLicense()));
    }

    /**
     * Checks run in order, and the first failing one decides the result: missing license,
     * non-valid status, missing text, wrong product or version, version 3.0, then the signature.
     * Features are granted only after a license passes all of them.
     */
    private License2 createLicense(License license) {
        grantedFeatures.clear();
        if(license==null) { return createFailure(Messages.LicenseDialog_license_server_not_set_up_correctly, false,false); }

        ValidationStatus validationStatus = license.getValidationStatus();
        if(validationStatus != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets the expired flag, and isRetryable decides whether the user
            // may try again.
            return createFailure(messageFor(validationStatus), validationStatus== ValidationStatus.LICENSE_EXPIRED,isRetryable(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();
        if(licenseText==null)
            return createFailure(messageFor(validationStatus), false, true);
        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // For example, product SOLRIREL with version 4.0 continues, version 3.0 falls through to
        // the upgrade message below, and version 5.0 or another product ID fails here as a
        // misconfigured server; none of these failures are retryable.
        if(!PRODUCT_ID.equals(productId) || !Set.of("3.0","4.0").contains(productVersion)) {
            return createFailure(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if("3.0".equals(productVersion)) {
            return createFailure(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String licenseOwner = licenseText.getUserRegisteredTo();
        String signedFeatures = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean verified = false;
        // The SIGNATURE value is checked against the bytes of a LicenseInfo built from the owner
        // and license details, so a change to any of those fields makes verification fail; a blank
        // signature leaves verified false.
        if(StringUtils.isNotBlank(signedFeatures)) {
            verified = LicenseSignatureVerifier.verify(new LicenseInfo(
                    licenseText.getUserEMail(),
                    licenseOwner,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID()
            ).toBytes(), signedFeatures);
        }
        if(!verified) {
            return createFailure(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        String featuresList = licenseText.getCustomSignedFeature("FEATURES");
        // FEATURES is a pipe-separated list: each entry goes through Feature.parse, and entries it
        // returns null for are dropped, so a list with one unrecognised entry still grants the
        // others.
        if(StringUtils.isNotBlank(featuresList)) {
            Arrays.stream(featuresList.split("\\|"))
                    .map(Feature::parse)
                    .filter(Objects::nonNull)
                    .forEach(grantedFeatures::add);
        }


        // A successful result shows the license ID as its message, and both expiry dates are
        // converted through their instant to local date-times in the system default time zone.
        return new DefaultLicense.Builder()
                .setModal(true)
                .setTitle(Messages.LicenseDialog_floating_license.translation())
                .setResizable(true)
                .setMessage(""+licenseText.getLicenseID())
                .setOwner(licenseOwner)
                .setExpiry(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(),
                        ZoneId.systemDefault()))
                .setMaintenanceExpiry(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(),
                        ZoneId.systemDefault()))
                .build();
    }


    /**
     * Failures carry a translation key instead of message text and are never resizable; the
     * expired and retryable flags come from the caller.
     */
    private License2 createFailure(ITranslationKey key, boolean isExpired, boolean retryable) {
        return new DefaultLicense.Builder()
                .setResizable(false)
                .setExpired(isExpired)
                .setMessageKey(key)
                .setModal(true)
                .setRetryable(retryable)
                .setTitle(Messages.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * Maps a validator status to the text shown to the user. Several statuses share a key, such as
     * both seat-exhaustion statuses using all_slots_occupied, and any status not listed falls to
     * the unknown-error key.
     */
    private ITranslationKey messageFor(ValidationStatus status) {
        switch (status) {
            case LICENSE_VALID: return null;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED: return Messages.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED: return Messages.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_CLIENT_REJECTED: return Messages.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:return Messages.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_NOT_FOUND: return Messages.LicenseDialog_license_server_not_set_up_correctly;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return Messages.LicenseDialog_license_server_is_not_available;
            case INCORRECT_SYSTEM_TIME: return Messages.LicenseDialog_please_check_your_system_date_and_time;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED: return Messages.UNTRANSLATED("");
            case LICENSE_INVALID: return Messages.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID: return Messages.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION: return Messages.LicenseDialog_license_was_issued_for_another_software_version;

            case VALIDATION_REJECTED_FEATURE_DISABLED: return Messages.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION: return Messages.LicenseDialog_you_are_blocked;
            default: return Messages.LicenseDialog_unkown_error;
        }
    }

    /**
     * Only statuses about seat count, use time or server availability are retryable; for example,
     * FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE gives true while MISMATCH_HARDWARE_ID gives false.
     */
    private boolean isRetryable(ValidationStatus status) {
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE: return true;
            default: return false;
        }
    }
}
