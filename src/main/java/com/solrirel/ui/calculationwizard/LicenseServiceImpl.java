/*
 * Builds license snapshots for the calculation wizard from the singleton LicenseManager client and
 * answers feature checks, key lookups, reservations and key changes. buildLicenseInfo drives most
 * paths: it picks the key, may activate it through applyLicenseKey, reads the status and then
 * fills a LicenseModel builder. reportLicense and changeLicenseKey pass that snapshot to the
 * listener given to the constructor. Client-side LicenseException is unchecked, because it is
 * caught around Supplier lambdas, so each method decides locally whether to swallow it, report it
 * or turn it into a result.
 */
package com.solrirel.ui.calculationwizard;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LicenseTypes.LicenseType;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseException;
import com.solrirel.licensing.services.LicenseInfo;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseServiceImpl implements LicenseService {

    /**
     * Our central point for license data.
     */
    private LicenseManager licenseManager;
    /**
     * Gates sendUsageReport and recordFeatureUsage, so both return at once unless this is true.
     */
    private static boolean debugEnabled = false;

    /**
     * Receives each snapshot pushed by reportLicense and changeLicenseKey.
     */
    private Consumer<License2> licenseListener;

    public LicenseServiceImpl(Consumer<License2> licenseListener) {
        licenseManager = LicenseManager.getInstance();
        this.licenseListener = licenseListener;
    }

    /**
     * Retrieves the current license information.
     */
    @Override
    public License2 reportLicense(boolean forceReport) {
        // The listener is skipped only when forceReport is true and the license is not activated.
        // The snapshot is still returned in that case.
        License2 license = buildLicenseInfo();
        if (license.isActivated() || !forceReport) {
            licenseListener.accept(license);
        }
        return license;
    }

    /**
     * Rewraps the client's unchecked exception as the checked
     * com.solrirel.licensing.LicenseException and keeps only its message.
     */
    @Override
    public void storeValue(String key, String value) throws com.solrirel.licensing.LicenseException {
        try {
            licenseManager.getClient().store(key, value);
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            throw new com.solrirel.licensing.LicenseException(ex.getMessage());
        }
    }

    /**
     * Checks for a specific feature
     */
    @Override
    public final boolean checkFeature(Feature feature) {

        return hasFeature(feature);
    }

    private boolean hasFeature(Feature f) {
        try {
            // When fewer than 10 seconds of license time remain, the current key is activated
            // again before the feature is counted. Any LicenseException, from the activation or
            // from the count, makes the result false.
            if (licenseManager.getClient().getSecondsLeft() < 10) {
                String key = licenseManager.getClient().getKey();
                licenseManager.getClient().activate(key, "", "");
            }
            return licenseManager.getClient().featureCount(f.name()) > 0;
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            return false;
        }
    }

    /**
     * Ends the process when the MUDKKA feature count is positive. System.exit runs in finally, so
     * it runs even if Platform.exit throws. A failing feature query leaves the application
     * running.
     */
    private void exitIfRestricted() {
        try {
            if (licenseManager.getClient().featureCount(Feature.MUDKKA.name()) > 0) {
                try {
                    Platform.exit();
                } catch (Throwable t) {
                    ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }

            }
        } catch (com.solrirel.licensing.services.LicenseException ex) {
        }

    }

    @Override
    public boolean isValid() {
        return licenseManager.getClient().checkLicense(0L, 0L);
    }

    @Override
    public String resolveValue(String key) {
        try {
            return licenseManager.getClient().lookup(key, "", "");
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            // On a failed lookup, the value from decryptOrExit is stored under the key and the
            // lookup is tried once more.
            licenseManager.getClient().store(key, LocalFileEncryptionUtil.decryptOrExit(""));
            try {
                return licenseManager.getClient().lookup(key, "", "");
            } catch (com.solrirel.licensing.services.LicenseException ex1) {
                // If the second lookup also fails, the exception's localized message is returned
                // as if it were the value.
                return ex1.getLocalizedMessage();
            }
        }

    }

    @Override
    public final ServerResponse validateLicense() {
        // Success is reported whether or not the license is activated. Only a LicenseException
        // thrown by reserve on an activated license gives a failing response.
        try {
            License2 license = buildLicenseInfo();
            if (license.isActivated()) {
                String key = license.getLicenseKey();
                licenseManager.getClient().reserve(key);
                return new ServerResponse(true, null);
            } else {
                return new ServerResponse(true, null);
            }
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            return new ServerResponse(false, ex.getMessage());
        }
    }

    private License2 buildLicenseInfo() {
        LicenseModel.Builder builder = new LicenseModel.Builder();
        try {
            // An overridden LICENSE_KEY config value takes precedence over the key the client
            // holds.
            final String key = LicenseConfig.LICENSE_KEY.isOverridden() ? LicenseConfig.LICENSE_KEY.getOverride() : licenseManager.getClient().getKey();
            builder.setKey(key);

            if (licenseManager.getClient().checkLicense(0, 0) && (key != null)) {
                // A key that the client does not end up holding makes applyLicenseKey throw. The
                // outer catch then returns an invalid snapshot.
                applyLicenseKey(key);
            }
            LicenseStatus status = LicenseStatus.fromResult(licenseManager.getClient().getStatus());
            builder.setValid(status.isOk());

            if (!status.isOk()) {
                builder.setErrorDetail(status.getErrorDetail());
                final LicenseType type = LicenseTypes.typeOf(key);
                // Status M115 is read differently by key type. For SOLRIREL4_FLOATING it means all
                // slots are occupied. Otherwise it means the key is activated on another computer.
                boolean floating = type == LicenseType.SOLRIREL4_FLOATING;
                if (floating) {
                    builder.setFloating(true);
                    if (status == LicenseStatus.STATUS_M115) {
                        builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
                        builder.setSlotsFull(true);
                    } else {
                        builder.setMessage(status.getMessage());
                        builder.setSlotsFull(false);
                    }
                } else {
                    builder.setFloating(false);
                    if (status == LicenseStatus.STATUS_M115) {
                        builder.setActivatedElsewhere(true);
                        builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
                    } else {
                        builder.setMessage(status.getMessage());
                    }
                }

            }

            // Details are queried only for a non-blank key with an OK status, so an invalid
            // license carries just the error fields set above.
            if (StringUtils.isNotBlank(key) && status.isOk()) {
                builder.setSeats(licenseManager.getClient().getSeats());

                LicenseInfo info = licenseManager.getClient().getInfo();
                builder.setAttributes(info);
                builder.setFloating(info.isFloating());
                builder.setAttributes(licenseManager.getClient().getAttributes());

                // Passing true makes a failing getter leave its field unset rather than abort the
                // snapshot.
                getOptionalInt(licenseManager.getClient()::getExpiryEpoch, true)
                        .map(this::epochSecondsToDateTime)
                        .ifPresent(builder::setExpiry);
                getOptionalString(licenseManager.getClient()::getCompany, true)
                        .ifPresent(builder::setCompany);
                getOptionalString(licenseManager.getClient()::getProduct, true)
                        .ifPresent(builder::setProduct);
                getOptionalInt(licenseManager.getClient()::getValiditySeconds, true)
                        .map(this::secondsFromNow)
                        .ifPresent(builder::setValidUntil);
                getOptionalInt(licenseManager.getClient()::getSecondsLeft, true)
                        .map(this::secondsFromNow)
                        .ifPresent(builder::setRemaining);
                getOptionalInt(licenseManager.getClient()::getGraceSeconds, true)
                        .map(this::secondsFromNow)
                        .ifPresent(builder::setGrace);

                // Seat counts are read with ignoreError false. A failure in getMaxSeats therefore
                // skips getUsedSeats and marks the snapshot incomplete.
                try {
                    getOptionalInt(licenseManager.getClient()::getMaxSeats, false)
                            .ifPresent(builder::setMaxSeats);
                    getOptionalInt(licenseManager.getClient()::getUsedSeats, false)
                            .ifPresent(builder::setUsedSeats);
                } catch (com.solrirel.licensing.services.LicenseException ex) {
                    builder.setIncomplete(true);
                }
                // A blank license type attribute falls back to the localized default license name.
                // Otherwise it is trimmed.
                getOptionalString(() -> licenseManager.getClient().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true)
                        .map(t -> StringUtils.isBlank(t) ? Messages.LicenseDialog_solrirel_license.translation() : t.trim())
                        .ifPresent(builder::setLicenseType);
                getOptionalString(() -> licenseManager.getClient().getAttribute(LicenseAttribute.LICENSEE.name()), true)
                        .map(t -> StringUtils.isBlank(t) ? Messages.common_you.translation() : t.trim())
                        .ifPresent(builder::setLicensee);

            }

            return builder.build();
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            builder.setValid(false);
            // The blocked flag is set only for error code -1094. The raw exception message is
            // shown untranslated.
            builder.setBlocked(ex.getErrorCode() == -1094);
            builder.setMessage(Messages.UNTRANSLATED(ex.getMessage()));
            return builder.build();
        }
    }

    /**
     * Returns empty for a null value. When ignoreError is true it also returns empty for a
     * LicenseException; otherwise it rethrows the exception to the caller.
     */
    private Optional<String> getOptionalString(Supplier<String> supplier, boolean ignoreError) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            if (ignoreError) {
                return Optional.empty();
            } else {
                throw ex;
            }
        }
    }

    private Optional<Integer> getOptionalInt(Supplier<Integer> supplier, boolean ignoreError) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            if (ignoreError) {
                return Optional.empty();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Converts a relative duration to a local time; for example, 3600 gives the current local time
     * plus one hour.
     */
    private LocalDateTime secondsFromNow(int seconds) {
        return LocalDateTime.now().plusSeconds(seconds);
    }

    /**
     * Treats the value as UTC epoch seconds; for example, 86400 gives 1970-01-02T00:00.
     */
    private LocalDateTime epochSecondsToDateTime(int seconds) {
        return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
    }

    private void applyLicenseKey(String key) {
        // The assert only runs when assertions are enabled. A null key would otherwise fail at
        // key.equals.
        assert key != null;
        licenseManager.getClient().activate(key, "", "");
        // Activation alone is not trusted. The client must report the requested key back, or a
        // localized LicenseException is thrown.
        if (!key.equals(licenseManager.getClient().getKey())) {
            throw LicenseException.create(Messages.LicenseDialog_license_could_not_be_changed);
        }
        sendUsageReport();
    }

    private void sendUsageReport() {
        if (!debugEnabled) {
            return;
        }
        try {
            if (licenseManager.getClient().checkLicense(0, 0)) {
                String language = AppContext.getInstance().getLocale().getLanguage().getCode();
                // Falls back to "*" when no user can be looked up.
                String user = new LicenseLookup()
                        .getUser()
                        .orElse("*");
                LicenseRequest licenseRequest
                        = LicenseRequest.builder()
                                .user(user)
                                .locale(language)
                                .version("4.1.2.1")
                                .build();
                // Sets the floating manager's timeout to 0 before the request is submitted.
                licenseManager.getFloatingManager().setTimeout(0);
                licenseManager.getFloatingManager().submit(licenseRequest);
            }
        } catch (Exception ex) {
            // Any failure is only reported, so a usage report never breaks key activation.
            ErrorReporter.report(ex);
        }
    }

    @Override
    public void releaseFloatingSlot() {
        try {
            String key = licenseManager.getClient().getKey();
            if (StringUtils.isNotBlank(key)) {
                LicenseInfo properties = licenseManager.getClient().getInfo();
                // Acts only when the client's info says floating and the key type is
                // SOLRIREL4_FLOATING. It then calls reserve on that key, and failures go to the
                // license error reporter.
                if ((properties != null) && properties.isFloating()) {
                    LicenseType type = LicenseTypes.typeOf(key);
                    licenseManager.getClient().getProduct();
                    if (type == LicenseType.SOLRIREL4_FLOATING) {

                        licenseManager.getClient().reserve(key);
                    }
                }
            }
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            ErrorReporter.reportLicenseError(ex);
        }
    }

    @Override
    public void changeLicenseKey(String newKey) {
        // The result of checkLicense is ignored. A key mismatch thrown by applyLicenseKey reaches
        // the caller before the listener is told.
        licenseManager.getClient().checkLicense(0, 0);
        applyLicenseKey(newKey);
        // The rebuilt snapshot may activate the key again if checkLicense passes inside
        // buildLicenseInfo.
        licenseListener.accept(buildLicenseInfo());
    }

    /**
     * Keeps track of feature usage: call this when using a feature.
     */
    @Override
    public void recordFeatureUsage(Feature feature) {
        if (!debugEnabled) {
            return;
        }
        String sessionId = licenseManager.getUsageContext().getSessionId();
        // A one-element array shared by checkout and release, starting at zero.
        long[] seconds = new long[1];
        seconds[0] = 0;

        try {
            licenseManager.getFloatingManager().checkout(sessionId, feature.name(), null, seconds);
        } catch (com.solrirel.licensing.services.LicenseException ex) {
            ErrorReporter.reportLicenseError(ex);
        }
        // Release is attempted even when checkout failed. Its own failure is silently ignored,
        // unlike a checkout failure, which is reported.
        try {
            licenseManager.getFloatingManager().release(sessionId, feature.name(), null, seconds);
        } catch (com.solrirel.licensing.services.LicenseException ex) {
        }

    }

}
