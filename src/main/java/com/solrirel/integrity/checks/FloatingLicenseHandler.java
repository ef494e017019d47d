/*
 * Validates a floating license against a license server and reports each outcome as a
 * LicenseStatus to the listener given at construction. validateAndNotify takes the server from the
 * startup option or the preferences, releases any held license, and requests a new one from
 * LicenseValidator with this object as the timer handler. It then converts the result with
 * buildResult; run repeats that conversion for the license already held. buildResult clears and
 * refills the shared enabledFeatures set, which isFeatureEnabled consults. messageFor and
 * isRecoverableStatus turn a failed validation status into a translated message and a recoverable
 * flag.
 */
package com.solrirel.integrity.checks;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.StartupOption;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseChecks;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseStatus;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.signature.LicenseSignatureVerifier;
import com.solrirel.logging.LoggingOutputStream;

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

final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler
        implements LicenseListener {

    /**
     * Passed unchanged to the floating license validator on every validation.
     */
    private String publicKey = "30820122300d06092a864886f70d01010105000382010f00303032301006" +
            "\n072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0" +
            "\n00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G" +
            "\n82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb" +
            "\n4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7" +
            "\n0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f" +
            "\n91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d" +
            "\n05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf" +
            "\n84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095" +
            "\nfecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10" +
            "\nb6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810" +
            "\n53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a" +
            "\nb5fa7f8c7909f0203010001\n";
    /**
     * Must equal the product id in the license text, or buildResult reports a not-set-up error.
     */
    private static final String productId = "SOLRIREL";
    private static final String productVersion = "4.0";
    private Consumer<LicenseStatus> listener;
    private String licenseServer;
    /**
     * Shared between buildResult and isFeatureEnabled; emptied at the start of every buildResult
     * and refilled only when the license is fully accepted.
     */
    private Set<Feature> enabledFeatures = new HashSet<Feature>();

    /**
     * Instantiates a new license check timer handler.
     *
     * @param listener receives the validation results
     */
    public FloatingLicenseHandler(Consumer<LicenseStatus> listener) {
        this.listener = listener;
    }

    @Override
    public LicenseStatus validateLicense(boolean silent) {
        return validateAndNotify(silent);
    }

    @Override
    public boolean isLicenseCheckEnabled() {
        return true;
    }

    /**
     * Gives up the held floating license and answers with a successful response that has no
     * payload.
     */
    @Override
    public com.solrirel.api.server.ServerResponse getServerLicenseInfo() {
        releaseFloatingLicense();
        return new com.solrirel.api.server.ServerResponse(true, null);
    }

    @Override
    public void onServerMessage(String message) {
        // Every server message triggers a non-silent revalidation, so the listener always receives
        // the result.
        validateAndNotify(false);
    }

    private LicenseStatus validateAndNotify(boolean silent) {
        // The startup option takes precedence over the stored preference; the chosen address is
        // kept in licenseServer.
        if (StartupOption.LICENSE_SERVER.isSet()) {
            licenseServer = StartupOption.LICENSE_SERVER.getValue();
        }
        else {
            licenseServer = AppContext.getInstance().getPreferences().getLicenseServer();
        }
        // Any license already held is released before a new one is requested from the server.
        releaseFloatingLicense();
        LicenseStatus info = buildResult(LicenseValidator.validateFloatingLicenseText(publicKey, productId, null, productVersion, licenseServer, this));
        // In silent mode a failed result is only returned to the caller; a valid one always
        // reaches the listener.
        if (info.isValid() || !silent)
            listener.accept(info);
        return info;
    }

    @Override
    public void onLicenseClosed() {
        releaseFloatingLicense();
    }

    @Override
    public boolean isFeatureEnabled(Feature feature) {
        // The exit check runs before every lookup, so a feature query can end the process.
        exitIfUnlicensed();
        
        return enabledFeatures.contains(feature);
    }

    private void exitIfUnlicensed() {
        try {
            if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream().anyMatch(enabledFeatures::contains)) {
                // Any of these features being enabled terminates the application
                try {
                    // If Platform.exit throws, the error is logged, and the finally block still
                    // stops the JVM with status 0.
                    Platform.exit();
                }
                catch (Throwable iee) {
                    LoggingOutputStream.logError(iee);
                }
                finally {
                    System.exit(0);
                }
            }
        }
        catch (LicenseChecks.CheckFailedException lex) {
        }
    }

    @Override
    public void onFeatureRequested(Feature feature) {
        // NOOP
    }

    @Override
    public String readUnsupported(String name) {
        // Neither this method nor verifySignature is supported by this handler; both always throw.
        throw new UnsupportedLicenseOperation();
    }

    @Override
    public void verifySignature(String data, String signature) throws LicenseException {
        throw new UnsupportedLicenseOperation();
    }

    private void releaseFloatingLicense() {
        // Does nothing while no license is held.
        License l = getLicense();
        if (l != null)
            l.releaseFloatingLicense();
    }

    public void run() {
        // Builds a status from the license object already held and pushes it to the listener; a
        // null license yields the not-set-up error.
        listener.accept(buildResult(getLicense()));
    }

    private LicenseStatus buildResult(License l) {
        // Clearing first means no failure path below can leave features from an earlier license
        // enabled.
        enabledFeatures.clear();
        if (l == null)
            return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

        ValidationStatus validationStatus = l.getValidationStatus();
        if (validationStatus != ValidationStatus.LICENSE_VALID) {
            // The expired flag is set only for LICENSE_EXPIRED; LICENSE_MAINTENANCE_EXPIRED yields
            // expired false with the empty message.
            return errorResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRecoverableStatus(validationStatus));
        }

        LicenseText text = l.getLicenseText();
        // The status is LICENSE_VALID at this point, so messageFor returns null and this error
        // carries no message but is marked recoverable.
        if (text == null)
            return errorResult(messageFor(validationStatus), false, true);

        String licenseValidProductID = text.getLicenseValidProductID();
        String licenseValidProductVersion = text.getLicenseValidProductVersion();
        // Only versions "3.0" and "4.0" pass; a "5.0" license, or any other product id, gets the
        // not-set-up message.
        if (!productId.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
            return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
        }

        // A "3.0" license gets past the check above only to be rejected here with the
        // needs-upgrade message.
        if ("3.0".equals(licenseValidProductVersion)) {
            return errorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
        }

        String userRegisteredTo = text.getUserRegisteredTo();
        String signature = text.getCustomSignedFeature("SIGNATURE");
        boolean valid = false;
        // A missing or blank SIGNATURE leaves valid false. The signed bytes are built from the
        // email, registered-to, country, validity period, quantity and hardware id, in that order.
        if (StringUtils.isNotBlank(signature))
            valid = LicenseSignatureVerifier.verify(new LicenseInfo(text.getUserEMail(), userRegisteredTo, text.getUserCountry(),
                    text.getLicenseValidityPeriod(), text.getLicenseQuantity(), text.getLicenseHardwareID()).toBytes(), signature);

        if (!valid)
            return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);

        // Entries are separated by "|", and any entry that Feature.fromString maps to null is
        // dropped. With no FEATURES value the license is still valid but enables nothing.
        String features = text.getCustomSignedFeature("FEATURES");
        if (StringUtils.isNotBlank(features)) {
            Arrays.stream(features.split("\\|")).map(s -> {
                return Feature.fromString(s);
            }).filter(Objects::nonNull).forEach(enabledFeatures::add);
        }

        // Both dates are converted in the system default time zone; concatenating with "" turns
        // the license id into text.
        return new DefaultLicenseStatus.Builder().floating(true).licenseType(Messages.LicenseDialog_floating_license.translation())
                .valid(true).licenseId(text.getLicenseID() + "").registeredTo(userRegisteredTo)
                .expireDate(LocalDateTime.ofInstant(text.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
                .maintenanceExpireDate(
                        LocalDateTime.ofInstant(text.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))
                .build();
    }

    private LicenseStatus errorResult(ITranslationKey message, boolean expired, boolean recoverable) {
        // Every error status is marked as floating and carries the floating license type label.
        return new DefaultLicenseStatus.Builder().valid(false).expired(expired).message(message)
                .floating(true).recoverable(recoverable)
                .licenseType(Messages.LicenseDialog_floating_license.translation()).build();
    }

    @SuppressWarnings("incomplete-switch")
    private ITranslationKey messageFor(ValidationStatus status) {
        switch (status) {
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
                return Messages.UNTRANSLATED(""); // don't show anything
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
            // Any status not listed above falls back to the unknown-error message.
            default:
                return Messages.LicenseDialog_unkown_error;
        }
    }

    @SuppressWarnings("incomplete-switch")
    private boolean isRecoverableStatus(ValidationStatus status) {
        switch (status) {
            // Only a full slot count, a reached use time, all slots in use, or an unreachable
            // server count as recoverable; every other status returns false.
            case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
            case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
            case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
            case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
                return true;
        }

        return false;
    }
}
