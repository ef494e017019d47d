/*
 * Validates a floating license against a license server and turns the outcome into a License2
 * result that is pushed to a callback and returned. checkLicense picks the server address,
 * releases any held seat, validates through LicenseValidator with this object as the timer
 * handler, and passes the returned License to createResult. createResult checks status, product,
 * version and a custom signature, then fills enabledFeatures, which isFeatureEnabled reads later.
 * run re-evaluates the license currently held by the handler without revalidating, and feeds that
 * result to the same callback.
 */
package com.solrirel.analysis.license.floating2;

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
import com.solrirel.context.AppContext;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.features.FeatureCheckException;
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

final class FloatingLicenseChecker extends FloatingLicenseCheckTimerHandler implements LicenseCheckListener {

    /**
     * Public key text handed unchanged to validateFloatingLicenseText on every check.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a\nb5fa7f8c7909f0203010001\n";
    private static final String PRODUCT_ID = "SOLRIREL";
    private static final String PRODUCT_VERSION = "4.0";
    /**
     * Receives every result from checkLicense (subject to onlyFailures) and from run.
     */
    private Consumer<License2> resultCallback;
    /**
     * Overwritten on each checkLicense call, so a changed startup option or setting takes effect
     * on the next check.
     */
    private String licenseServer;
    /**
     * Shared between createResult, which clears and refills it, and isFeatureEnabled, which reads
     * it; it holds features only after a fully successful check.
     */
    private Set<Feature> enabledFeatures = new HashSet<Feature>();

    public FloatingLicenseChecker(Consumer<License2> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public License2 getLicenseResult(boolean onlyFailures) {
        return checkLicense(onlyFailures);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Releases any held seat before reporting a positive response with no payload.
     */
    @Override
    public ServerResponse getServerStatus() {
        releaseLicense();
        return new ServerResponse(true, null);
    }

    /**
     * A validation error triggers a full recheck that always reaches the callback, because
     * onlyFailures is false.
     */
    @Override
    public void onValidationError(String message) {
        checkLicense(false);
    }

    /**
     * The startup option takes precedence over the stored settings. Releasing first frees the
     * previously held seat before a new one is requested. With onlyFailures set to true, a valid
     * result is returned but the callback is not called, while an invalid one is both returned and
     * passed to the callback.
     */
    private License2 checkLicense(boolean onlyFailures) {
        if (StartupOption.LICENSE_SERVER.isSet()) {
            licenseServer = StartupOption.LICENSE_SERVER.getUrl();
        } else {
            licenseServer = AppContext.current().licenseSettings().getLicenseServer();
        }

        releaseLicense();
        License2 result = createResult(LicenseValidator.validateFloatingLicenseText(publicKey, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
        if (result.isFailure() || !onlyFailures)
            this.resultCallback.accept(result);
        return result;
    }

    @Override
    public void releaseFloatingSeat() {
        releaseLicense();
    }

    @Override
    public boolean isFeatureEnabled(Feature feature) {
        // May terminate the process before the lookup, so a feature check can end the application.
        enforceFeatureLimits();
        return enabledFeatures.contains(feature);
    }

    // Exits the application if the license grants any of these features.
    private void enforceFeatureLimits() {
        try {
            if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream().anyMatch(feature -> enabledFeatures.contains(feature)))
                try {
                    Platform.exit();
                } catch (Throwable ex) {
                    ErrorReporter.ERROR_REPORTER.report(ex);
                } finally {
                    System.exit(0);
                }
        } catch (FeatureCheckException ex) {
        }

    }

    @Override
    public void onFeatureRejected(Feature feature) {
    }

    @Override
    public String getProperty(String key) {
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void checkSignature(String data, String signature) throws LicenseException {
        throw new UnsupportedLicenseOperation();
    }

    /**
     * Does nothing when the handler holds no license yet, for example before the first validation.
     */
    private void releaseLicense() {
        License license = getLicense();
        if (license != null)
            license.releaseFloatingLicense();
    }

    /**
     * Builds a result from the currently held license; createResult treats a null license as a
     * server setup error.
     */
    public void run() {
        this.resultCallback.accept(createResult(getLicense()));
    }

    private License2 createResult(License license) {
        // Cleared up front so that any early error return leaves no feature enabled.
        enabledFeatures.clear();

        if (license == null)
            return createErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

        ValidationStatus validationStatus = license.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // Only LICENSE_EXPIRED offers the standalone option; retryability comes from
            // isRetryable, so a FLOATING_LICENSE_SERVER_NOT_AVAILABLE status yields a retryable
            // error.
            return createErrorResult(toTranslationKey(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null)
            return createErrorResult(toTranslationKey(validationStatus), false, true);

        String productId = licenseText.getLicenseValidProductID();
        String productVersion = licenseText.getLicenseValidProductVersion();

        // Example: a product version of "5.0", or a different product ID, gives the setup error,
        // while "3.0" passes here and is rejected just below with the upgrade message.
        if (!PRODUCT_ID.equals(productId) || !Set.of("3.0", "4.0").contains(productVersion)) {
            return createErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        if ("3.0".equals(productVersion)) {
            return createErrorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userName = licenseText.getUserRegisteredTo();

        boolean signatureCorrect = false;
        // The signature covers e-mail, user, country, validity period, quantity and hardware ID,
        // so changing any of these fields makes verification fail.
        String signature = licenseText.getCustomSignedFeature("SIGNATURE");
        if (StringUtils.isNotBlank(signature)) {
            LicenseInfo info = new LicenseInfo(licenseText.getUserEMail(), userName, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());
            signatureCorrect = LicenseSignatureVerifier.verify(info.toBytes(), signature);
        }

        // A blank signature leaves signatureCorrect false and is treated the same as a failed
        // verification.
        if (!signatureCorrect)
            return createErrorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

        String features = licenseText.getCustomSignedFeature("FEATURES");
        // Names are pipe-separated, and names that Feature.fromName maps to null are dropped; for
        // example, "A|B|unknown" adds at most two features.
        if (StringUtils.isNotBlank(features))
            Arrays.stream(features.split("\\|")).map(Feature::fromName).filter(Objects::nonNull).forEach(enabledFeatures::add);

        return new LicenseResult.LicenseResultBuilder()
                .floating(true)
                .licenseType(Messages.LicenseDialog_floating_license.translation())
                .valid(true)
                .licenseId(licenseText.getLicenseID() + "")
                .registeredTo(userName)
                .expirationDate(
                        LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())
                )
                .maintenanceExpirationDate(
                        LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())
                )
                .build();
    }

    /**
     * Every error result is marked floating and invalid; offerStandalone and retryable come from
     * the caller.
     */
    private License2 createErrorResult(ITranslationKey translationKey, boolean offerStandalone, boolean retryable) {
        return new LicenseResult.LicenseResultBuilder()
                .valid(false)
                .offerStandalone(offerStandalone)
                .errorMessage(translationKey)
                .floating(true)
                .retryable(retryable)
                .licenseType(Messages.LicenseDialog_floating_license.translation())
                .build();
    }

    private ITranslationKey toTranslationKey(ValidationStatus validationStatus) {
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
            case LICENSE_INVALID:
                return Messages.LicenseDialog_license_not_valid_yet;
            case MISMATCH_HARDWARE_ID:
                return Messages.LicenseDialog_license_was_issued_for_another_computer;
            // Edition, ID and version mismatches share one message.
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_VERSION:
                return Messages.LicenseDialog_license_was_issued_for_another_software_version;
            case VALIDATION_REJECTED_FEATURE_DISABLED:
                return Messages.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
                return Messages.LicenseDialog_you_are_blocked;
            case LICENSE_EXPIRED:
            case LICENSE_MAINTENANCE_EXPIRED:
                return Messages.UNTRANSLATED("");
            default:
                return Messages.LicenseDialog_unkown_error;
        }
    }

    /**
     * Only the seat-count, use-time, all-in-use and server-unavailable statuses count as
     * temporary, so the result can offer a retry.
     */
    private boolean isRetryable(ValidationStatus validationStatus) {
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
