/*
 * Obtains a floating seat from a license server, turns the returned library license into an
 * application License2 result, and hands that result to the consumer given at construction.
 * doValidate picks the server address, releases any seat already held, and asks LicenseValidator
 * for a new license with this object as the timer handler. It then passes the license to
 * buildResult. run rebuilds the result from the license currently held, without a new request.
 * buildResult also refills the shared features set, which hasFeature reads after checking for
 * blocked features.
 */
package com.solrirel.ui.integrity;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.context.AppContext;
import com.solrirel.integrity.ErrorHandler;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.check.LicenseCheckException;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.signature.LicenseSignatureVerifier;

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

import static com.solrirel.StartupOption.LICENSE_SERVER;

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseCheckListener {
    /**
     * Key material passed unchanged to LicenseValidator together with productId and productVersion
     * on every validation request.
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
     * Sent with each request; buildResult separately checks the ID returned in the license text
     * against this value.
     */
    private static final String productId = "SOLRIREL";
    /**
     * Only the version requested; buildResult accepts "3.0" or "4.0" from the license text but
     * rejects "3.0" with an upgrade message.
     */
    private static final String productVersion = "4.0";
    /**
     * Receives every result from run and onLicenseError, and results from doValidate unless a
     * user-triggered validation failed.
     */
    private Consumer<License2> licenseConsumer;
    /**
     * Reassigned on each doValidate call, so changes to the startup option or settings take effect
     * at the next validation.
     */
    private String licenseServer;
    /**
     * Holds only features from the last verified license; every buildResult call empties it first.
     */
    private Set<Feature> features = new HashSet<>();

    public FloatingLicenseHandler(Consumer<License2> licenseConsumer) {
        this.licenseConsumer = licenseConsumer;
    }

    @Override
    public License2 validateLicense(boolean triggerByUser) {
        return doValidate(triggerByUser);
    }

    @Override
    public boolean isValidationEnabled() {
        return true;
    }

    @Override
    public ServerResponse releaseAndReturnStatus() {
        releaseLicense();
        return new ServerResponse(true,null);
    }

    /**
     * Re-validates as not user-triggered, so even a failed result reaches the consumer.
     */
    @Override
    public void onLicenseError(String packt) {
        doValidate(false);
    }

    private License2 doValidate(boolean triggerByUser) {
        // The startup option overrides the server stored in the application settings.
        if (LICENSE_SERVER.isSet()) {
            licenseServer = LICENSE_SERVER.getValue();
        } else {
            var dts = AppContext.getInstance().getSettings();
            licenseServer = dts.getLicenseServer();
        }
        // Gives back the seat of any currently held license before asking for a new one.
        releaseLicense();
        License license = LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this);
        License2 result = buildResult(license);
        // A failed validation started by the user is only returned to the caller, so the consumer
        // keeps its previous state; automatic validations always notify the consumer, valid or
        // not.
        if (result.isValid() || !triggerByUser) {
            licenseConsumer.accept(result);
        }
        return result;
    }

    @Override
    public void releaseFloatingSeat() {
        releaseLicense();
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // Can terminate the process before answering, so callers may never receive a result.
        exitIfUnlicensedFeatures();
        return features.contains(feature);
    }

    // Terminates the application when the license grants any of the blocked features
    private void exitIfUnlicensedFeatures() {
        try {
            var notAllowedFeatures = List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS);
            if (notAllowedFeatures.stream().anyMatch(features::contains)) {
                try {
                    // Closes the JavaFX platform first; the finally block makes System.exit(0) run
                    // even if that throws.
                    Platform.exit();
                } catch (Throwable n) {
                    ErrorHandler.handle(n);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseCheckException e) {
        }

    }

    @Override
    public void onFeatureRequested(Feature featureRequested) {

    }

    @Override
    public String transformValue(String encryptedValue) {
        // Floating licenses do not support this operation, so any call fails.
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void onLicenseVerified(String licenseServer, String feature) throws LicenseException {
        // Also unsupported here; callers get an exception rather than a no-op.
        throw new UnsupportedLicenseOperation();
    }


    private void releaseLicense() {
        // Null before any successful request; in that case there is nothing to release.
        License license = getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    /**
     * Reuses the held license without contacting the server and always pushes the rebuilt result
     * to the consumer.
     */
    public void run() {
        License license = getLicense();
        License2 result = buildResult(license);
        licenseConsumer.accept(result);
    }

    private License2 buildResult(License license) {
        // Clearing first ensures features from an earlier valid license do not survive a later
        // failure.
        features.clear();
        if (license == null) {
            // No license at all is reported as a server misconfiguration, neither expired nor
            // retryable.
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false,false);
        }
        ValidationStatus status = license.getValidationStatus();
        if (status != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED sets expired, not maintenance expiry. For example,
            // FLOATING_LICENSE_SERVER_NOT_AVAILABLE gives the server-not-available message,
            // expired false and retryable true.
            return buildResult(translateStatus(status), status == ValidationStatus.LICENSE_EXPIRED, isRetryableStatus(status));
        }
        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status is valid here, so translateStatus returns null and the failure carries no
            // message, but it is marked retryable.
            return buildResult(translateStatus(status), false,true);
        }
        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();
        // The class-qualified name is needed because the local productId shadows the static field.
        if (!FloatingLicenseHandler.productId.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false,false);
        }
        if ("3.0".equals(productVersion)) {
            return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false,false);
        }
        String username = licenseText.getUserRegisteredTo();
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean verify = false;
        // The signature must match bytes built from the license's email, owner, country, validity
        // period, quantity and hardware ID; a blank signature leaves verify false and the license
        // is rejected.
        if (StringUtils.isNotBlank(customSignedFeature)) {
            LicenseInfo licenseInfo = new LicenseInfo(licenseText.getUserEMail(), username, licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),licenseText.getLicenseQuantity(),licenseText.getLicenseHardwareID());
            byte[] bytes = licenseInfo.toBytes();
            verify = LicenseSignatureVerifier.verify(bytes, customSignedFeature);
        }
        if (!verify) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false,false);
        }
        String featuresStr = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(featuresStr)) {
            // Codes are separated by "|"; any code for which Feature.fromCode returns null is
            // dropped instead of failing the validation.
            Arrays.stream(featuresStr.split("\\|")).map(Feature::fromCode).filter(Objects::nonNull).forEach(features::add);
        }
        // The license ID is turned into a string by concatenation, and both dates are converted
        // using the system default time zone.
        return new LicenseResult.LicenseResultBuilder()
                .floating(true)
                .licenseType(Messages.LicenseDialog_floating_license.translation())
                .valid(true)
                .licenseId(licenseText.getLicenseID() + "")
                .registeredTo(username)
                .expireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .maintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Builds every failure result; all are floating and none carry an ID, owner or dates.
     */
    private License2 buildResult(ITranslationKey reason, boolean expired, boolean retryable) {
        return new LicenseResult.LicenseResultBuilder()
                .valid(false)
                .expired(expired)
                .errorMessage(reason)
                .floating(true)
                .retryable(retryable)
                .licenseType(Messages.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * Several statuses share one message, for instance both blocked-client cases map to
     * you_are_blocked; any status not listed maps to the unknown-error message.
     */
    private ITranslationKey translateStatus(ValidationStatus status) {
        switch (status) {
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Messages.UNTRANSLATED("");
            case LICENSE_INVALID:
                return Messages.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return Messages.LicenseDialog_license_was_issued_for_another_computer;
            case MISMATCH_PRODUCT_VERSION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
                return Messages.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Messages.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Messages.LicenseDialog_you_are_blocked;
            case LICENSE_VALID:
                return null;
            case INCORRECT_SYSTEM_TIME:
                return Messages.LicenseDialog_please_check_your_system_date_and_time;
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
            default:
                return Messages.LicenseDialog_unkown_error;
        }
    }

    /**
     * Only the four seat-availability and server-availability statuses count as worth retrying;
     * every other status is final.
     */
    private boolean isRetryableStatus(ValidationStatus status) {
        switch (status) {
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE, FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;
            default:
                return false;
        }
    }
}
