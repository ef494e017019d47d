/*
 * Checks a floating license against a license server through the license4j validator and turns the
 * outcome into a License2 result that is handed to a consumer. validateLicense picks the server
 * URL, releases any license still held, validates, and passes the license to buildResult.
 * buildResult checks the status, the product id and version and a custom signature, then fills the
 * enabled feature set. This instance is also the validator's timer handler, so run() rebuilds and
 * pushes a result from getLicense(). enabledFeatures is cleared by every buildResult(License) and
 * read by hasFeature. Reading or writing settings throws.
 */
package com.solrirel.model.validation;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseProvider2 {

    /**
     * Key string passed unchanged to validateFloatingLicenseText to check the license the server
     * returns.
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
     * Sent to the validator, and in buildResult it must equal the license text's product id
     * exactly.
     */
    private final static String productId = "SOLRIREL";
    /**
     * Sent to the validator; buildResult accepts a license text version of "3.0" or this value,
     * but "3.0" ends in an upgrade message.
     */
    private final static String productVersion = "4.0";
    /**
     * Receives every result from the timer, and every result from validateLicense that is invalid
     * or not quiet.
     */
    private Consumer<License2> licenseConsumer;
    /**
     * Recomputed at the start of each validation.
     */
    private String licenseServer;

    /**
     * Non-empty only after a license has passed every check in buildResult(License).
     */
    private Set<Feature> enabledFeatures = new HashSet<>();


    public FloatingLicenseHandler(Consumer<License2> licenseConsumer) {
        this.licenseConsumer = licenseConsumer;
    }

    @Override
    public License2 refreshLicense(boolean quiet) {
        return validateLicense(quiet);
    }

    @Override
    public boolean isFloatingAllowed() {
        return true;
    }

    @Override
    public ServerResponse getServerState() {
        releaseFloatingLicense();
        return new ServerResponse(true, null);
    }

    @Override
    public void onLicenseMessage(String message) {
        // The message text is ignored; any message triggers a full validation that always notifies
        // the consumer.
        validateLicense(false);
    }

    private License2 validateLicense(boolean quiet) {
        // A server configured in LicenseConfig takes precedence over the one in the session
        // config.
        if (LicenseConfig.LICENSE_SERVER.isConfigured()) {
            this.licenseServer = LicenseConfig.LICENSE_SERVER.getServerUrl();
        } else {
            this.licenseServer = AppContext.getSession().getConfig().getLicenseServer();
        }

        // Any license kept from an earlier validation is released before a new one is requested.
        releaseFloatingLicense();
        // Passing this registers the handler, so the validator's timer later calls run() on it.
        var license = LicenseValidator.validateFloatingLicenseText(
                this.publicKey,
                productId,
                null,
                productVersion,
                this.licenseServer,
                this
        );

        License2 result = buildResult(license);
        // quiet hides only valid results. With quiet=true and the server unreachable, the consumer
        // is still told.
        if (result.isInvalid() || !quiet) {
            licenseConsumer.accept(result);
        }
        return result;
    }

    @Override
    public void releaseLicense() {
        releaseFloatingLicense();
    }

    @Override
    public boolean hasFeature(Feature feature) {
        // Runs the blocked-feature check first, so a query can end the process instead of
        // returning.
        exitIfFeatureBlocked();
        return this.enabledFeatures.contains(feature);
    }

    /**
     * When any of the four listed features is enabled, JavaFX is asked to exit and any error is
     * reported. System.exit(0) sits in finally, so the process ends even when Platform.exit
     * throws.
     */
    private void exitIfFeatureBlocked() {
        try {
            if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM,
                            Feature.KLUDS).stream()
                    .anyMatch(enabledFeatures::contains)) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseManager.LicenseException ignore) {
        }
    }

    @Override
    public void onFeatureRequested(Feature feature) {
        // nothing to do for a floating license
    }

    @Override
    public String readSetting(String path) {
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void writeSetting(String key, String value) throws LicenseException {
        throw new UnsupportedLicenseOperation();
    }

    private void releaseFloatingLicense() {
        // Comes from the base class and is null before any license has been obtained, so the null
        // check is needed.
        final var license = this.getLicense();
        if (license != null) {
            license.releaseFloatingLicense();
        }
    }

    @Override
    public void run() { // when the timer runs
        // Rebuilding also resets enabledFeatures to whatever the current license grants.
        this.licenseConsumer.accept(buildResult(this.getLicense()));
    }

    private License2 buildResult(License license) {
        // Clearing first means any failed check below leaves no features from an earlier license.
        this.enabledFeatures.clear();
        if (license == null) {
            // A missing license is reported as a setup problem, neither expired nor retryable.
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        ValidationStatus validationStatus = license.getValidationStatus();
        // Only LICENSE_EXPIRED sets the expired flag; LICENSE_MAINTENANCE_EXPIRED maps to the same
        // message without it.
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            return buildResult(
                    statusKey(validationStatus),
                    validationStatus == ValidationStatus.LICENSE_EXPIRED,
                    isRetryableStatus(validationStatus)
            );
        }

        LicenseText licenseText = license.getLicenseText();
        if (licenseText == null) {
            // The status here is LICENSE_VALID, so statusKey returns null and the result has no
            // message key but is retryable.
            return buildResult(statusKey(validationStatus), false, true);
        }

        String licenseValidProductID = licenseText.getLicenseValidProductID();
        String licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
        // For example "4.0" passes, "3.0" passes here and is caught just below, and "5.0" is
        // reported as a setup problem.
        if (!productId.equals(licenseValidProductID) ||
                !Set.of("3.0", productVersion).contains(licenseValidProductVersion)) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }
        if ("3.0".equals(licenseValidProductVersion)) {
            return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userRegisteredTo = licenseText.getUserRegisteredTo();
        String customSignedFeature = licenseText.getCustomSignedFeature("SIGNATURE");
        boolean signatureValid = false;
        // The signature covers the bytes of a LicenseInfo built from six license fields. A blank
        // SIGNATURE value leaves signatureValid false, so the license is rejected.
        if (StringUtils.isNotBlank(customSignedFeature)) {
            LicenseInfo licenseInfo = new LicenseInfo(
                    licenseText.getUserEMail(),
                    userRegisteredTo,
                    licenseText.getUserCountry(),
                    licenseText.getLicenseValidityPeriod(),
                    licenseText.getLicenseQuantity(),
                    licenseText.getLicenseHardwareID()
            );
            signatureValid = LicenseSignatureVerifier.verify(licenseInfo.toBytes(), customSignedFeature);
        }
        if (!signatureValid) {
            return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // The FEATURES value is split on "|". Names for which Feature.fromName returns null are
        // dropped, so "A|B|X" adds only the features it knows.
        String customSignedFeatures = licenseText.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(customSignedFeatures)) {
            Arrays.stream(customSignedFeatures.split("\\|"))
                    .map(Feature::fromName)
                    .filter(Objects::nonNull)
                    .forEach(this.enabledFeatures::add);
        }
        // Expiry and maintenance dates are converted to LocalDateTime in the system default time
        // zone.
        return new LicenseResultFactory.LicenseResultBuilder()
                .setFinished(true)
                .setTitle(Messages.LicenseDialog_floating_license.translation())
                .setValid(true)
                .setLicenseId("" + licenseText.getLicenseID())
                .setUserName(userRegisteredTo)
                .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .setMaintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    /**
     * Every failure result is finished and invalid; only the message, the expired flag and the
     * retryable flag vary.
     */
    private License2 buildResult(ITranslationKey key, boolean expired, boolean retryable) {
        return new LicenseResultFactory.LicenseResultBuilder()
                .setValid(false)
                .setExpired(expired)
                .setMessageKey(key)
                .setFinished(true)
                .setRetryable(retryable)
                .setTitle(Messages.LicenseDialog_floating_license.translation())
                .build();
    }

    /**
     * LICENSE_VALID maps to null, and any status not listed falls back to the unknown-error
     * message.
     */
    private ITranslationKey statusKey(ValidationStatus validationStatus) {
        return switch (validationStatus) {
            case LICENSE_VALID -> null;
            case LICENSE_INVALID -> Messages.LicenseDialog_license_not_valid_yet;
            case LICENSE_EXPIRED, LICENSE_MAINTENANCE_EXPIRED -> Messages.UNTRANSLATED("");
            case MISMATCH_PRODUCT_ID, MISMATCH_PRODUCT_VERSION, MISMATCH_PRODUCT_EDITION ->
                    Messages.LicenseDialog_license_was_issued_for_another_software_version;
            case MISMATCH_HARDWARE_ID -> Messages.LicenseDialog_license_was_issued_for_another_computer;
            case VALIDATION_REJECTED_FEATURE_DISABLED -> Messages.LicenseDialog_license_validation_is_disabled;
            case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION ->
                    Messages.LicenseDialog_you_are_blocked;
            case INCORRECT_SYSTEM_TIME -> Messages.LicenseDialog_please_check_your_system_date_and_time;
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE ->
                    Messages.LicenseDialog_license_server_is_not_available;
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED -> Messages.LicenseDialog_allowed_use_time_limit_is_reached;
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED, FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE ->
                    Messages.LicenseDialog_all_slots_occupied;
            case FLOATING_LICENSE_CLIENT_REJECTED -> Messages.LicenseDialog_you_are_blocked;
            case FLOATING_LICENSE_NOT_FOUND ->
                    Messages.LicenseDialog_license_server_not_set_up_correctly;
            default -> Messages.LicenseDialog_unkown_error;
        };
    }

    /**
     * Only the server-unavailable, use-time, use-count and all-in-use statuses count as retryable;
     * all others are final.
     */
    private boolean isRetryableStatus(ValidationStatus validationStatus) {
        return switch (validationStatus) {
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE,
                 FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED,
                 FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED,
                 FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE -> true;
            default -> false;
        };
    }
}
