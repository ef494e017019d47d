/*
 * Adapts a licensing engine singleton to the LicenseApi interface: it reads key, activation
 * status, lease and slot data from the engine's handler and folds them into an immutable License2
 * built by buildLicenseInfo. refreshLicense and installLicense pass that result to a callback
 * given at construction, and installLicense and buildLicenseInfo push a key into the engine
 * through applyLicenseKey, which may also open a session. Engine exceptions are turned into a
 * false result, an empty Optional, a failed ServerResponse or a logged error, depending on the
 * method. Session and usage calls run only while the static enabled flag is true.
 */
package com.solrirel.api.matrix;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseKeys;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

/**
 * The engine's own LicenseManager and LicenseException share simple names with types here, so
 * engine types are written fully qualified throughout.
 */
final class LicenseManager implements LicenseApi {

    /**
     * Static switch shared by all instances; while it is false, updateSession and recordUsage
     * return at once without touching the session manager.
     */
    private static boolean enabled = false;

    private com.solrirel.licensing.services.LicenseManager licenseEngine = com.solrirel.licensing.services.LicenseManager.getInstance();

    /**
     * Receives each License2 built by refreshLicense and installLicense; it must not be null,
     * since both call it without a check.
     */
    private Consumer<License2> callback;

    public LicenseManager(Consumer<License2> callback) {
        this.callback = callback;
    }

    @Override
    public License2 refreshLicense(boolean suppressNotifications) {

        // Building the info can push the key into the engine and open a session, so a refresh is
        // not a pure read.
        final License2 licenseInfo = buildLicenseInfo();

        // firing callback only if the license is valid or if notifications
        // are not suppressed
        if (licenseInfo.isValid() || !suppressNotifications) {
            // For example, with suppressNotifications true an invalid license is returned to the
            // caller but never reaches the callback, while a valid one always does.
            callback.accept(licenseInfo);
        }

        return licenseInfo;
    }

    @Override
    public void writeSetting(String key, String value) throws LicenseException {
        try {
            licenseEngine.getHandler().setProperty(key, value);
        } catch (com.solrirel.licensing.services.LicenseException e) {
            // Only the message is carried over into the API's exception type; the engine's error
            // code is dropped.
            throw new LicenseException(e.getMessage());
        }
    }

    @Override
    public final boolean hasFeature(Feature feature) {
        return checkFeature(feature);

    }

    private boolean checkFeature(Feature feature) {

        try {

            // When fewer than 10 lease seconds remain, the engine's current key is set again
            // before the feature is read; the value the handler returns for this key is not
            // checked here.
            if (licenseEngine.getHandler().getLeaseSecondsLeft() < 10) {
                final String licenseKey = licenseEngine.getHandler().getLicenseKey();
                licenseEngine.getHandler().setLicenseKey(licenseKey, "", "");
            }

            // A feature counts as licensed only when its engine value is positive; zero, a
            // negative value or any engine exception gives false.
            return licenseEngine.getHandler().getFeatureValue(feature.name()) > 0;
        } catch (com.solrirel.licensing.services.LicenseException e) {
            return false;
        }

    }

    @SuppressWarnings("unused")
    private void exitIfRestricted() {
        try {
            boolean restricted = licenseEngine.getHandler().getFeatureValue(Feature.MUDKKA.name()) > 0;
            if (restricted) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.reportError(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (com.solrirel.licensing.services.LicenseException e) {
            // ignore
        }
    }

    @Override
    public boolean isActivated() {
        return licenseEngine.getHandler().checkActivation(0, 0);
    }

    @Override
    public String readSetting(String key) {
        try {
            // If the first read fails, a value is stored for the key and the read is retried once;
            // should the retry also fail, the exception's localized message is returned in place
            // of the setting, so callers cannot tell the two apart by type.
            return licenseEngine.getHandler().getProperty(key, "", "");
        } catch (com.solrirel.licensing.services.LicenseException e) {
            // set if not set
            licenseEngine.getHandler().setProperty(key, LocalFileEncryptionUtil.decryptOrExit(""));
            try {
                return licenseEngine.getHandler().getProperty(key, "", "");
            } catch (com.solrirel.licensing.services.LicenseException e1) {
                return e1.getLocalizedMessage();
            }
        }
    }

    @Override
    public final ServerResponse activate() {

        try {

            // The same builder path as refreshLicense runs here, including any key application and
            // session opening.
            final License2 license = buildLicenseInfo();
            if (license.isValid()) {
                final String licenseKey = license.getLicenseKey();
                // Only a valid license is sent to the engine for activation, and an invalid one
                // yields a successful response without that call; engine failures become an
                // unsuccessful response carrying the engine message.
                licenseEngine.getHandler().activateLicense(licenseKey);
                return new ServerResponse(true, null);
            } else {
                return new ServerResponse(true, null);
            }

        } catch (com.solrirel.licensing.services.LicenseException e) {
            return new ServerResponse(false, e.getMessage());
        }
    }

    private License2 buildLicenseInfo() {

        final License2.Builder licenseInfoBuilder = new License2.Builder();

        try {
            // A key set through LicenseConfig takes priority over the one the engine currently
            // holds.
            final String licenseKey = LicenseConfig.LICENSE_KEY.isSet() ? LicenseConfig.LICENSE_KEY.getValue() : licenseEngine.getHandler().getLicenseKey();
            licenseInfoBuilder.licenseKey(licenseKey);

            // An unchecked LicenseException from applyLicenseKey is caught below, so a key the
            // engine does not accept ends up as an invalid result rather than an error.
            if (licenseEngine.getHandler().checkActivation(0, 0) && licenseKey != null) {
                applyLicenseKey(licenseKey);
            }

            final com.solrirel.licensing.services.LicenseStatus status = com.solrirel.licensing.services.LicenseStatus.fromCode(licenseEngine.getHandler().getStatusCode());
            licenseInfoBuilder.valid(status.isOk());
            if (!status.isOk()) {
                licenseInfoBuilder.statusCode(status.getCode());
                // Whether a license is floating is decided from the key's format here, but from
                // the engine's license model once the status is OK.
                final boolean detachableLicense = LicenseKeys.getLicenseType(licenseKey) == LicenseKeys.LicenseType.SOLRIREL4_FLOATING;
                if (detachableLicense) {
                    licenseInfoBuilder.floating(true);
                    // The same status code is reported as all floating slots taken for floating
                    // keys and as activation on another computer for the rest.
                    if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
                        licenseInfoBuilder.message(Messages.LicenseDialog_all_slots_occupied);
                        licenseInfoBuilder.occupied(true);
                    } else {
                        licenseInfoBuilder.message(status.getMessage());
                        licenseInfoBuilder.occupied(false);
                    }
                } else {
                    licenseInfoBuilder.floating(false);
                    if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
                        licenseInfoBuilder.activatedElsewhere(true);
                        licenseInfoBuilder.message(Messages.LicenseDialog_activated_on_another_computer);
                    } else {
                        licenseInfoBuilder.message(status.getMessage());
                    }
                }
            }

            // Details are read only for a non-blank key with an OK status; otherwise the result
            // holds just the key, validity and status fields.
            final boolean keyNeedsToBeSavedForNextLogin = StringUtils.isNotBlank(licenseKey) && status.isOk();
            if (keyNeedsToBeSavedForNextLogin) {

                licenseInfoBuilder.licenseData(licenseEngine.getHandler().getLicenseData());

                final com.solrirel.licensing.services.LicenseModel type = licenseEngine.getHandler().getLicenseModel();
                licenseInfoBuilder.licenseModel(type);
                licenseInfoBuilder.floating(type.isFloating());
                // This second licenseModel call replaces the model set two lines above, while the
                // floating flag stays taken from that first model.
                licenseInfoBuilder.licenseModel(licenseEngine.getHandler().getCurrentLicenseModel());

                // Each optional getter passes true, so an engine failure just leaves that field
                // unset instead of aborting the whole build.
                optionalInt(licenseEngine.getHandler()::getExpiryTimestamp, true).map(this::epochToDateTime).ifPresent(licenseInfoBuilder::expiryDate);
                optionalString(licenseEngine.getHandler()::getLicenseDescription, true).ifPresent(licenseInfoBuilder::description);
                optionalString(licenseEngine.getHandler()::getLeaseStatus, true).ifPresent(licenseInfoBuilder::leaseStatus);
                // Engine values in seconds are turned into absolute local times, e.g. 3600 seconds
                // until renewal becomes now plus one hour.
                optionalInt(licenseEngine.getHandler()::getSecondsUntilRenewal, true).map(this::secondsFromNow).ifPresent(licenseInfoBuilder::renewalDate);

                optionalInt(licenseEngine.getHandler()::getLeaseSecondsLeft, true).map(this::secondsFromNow).ifPresent(licenseInfoBuilder::leaseExpiry);
                optionalInt(licenseEngine.getHandler()::getSecondsUntilCheck, true).map(this::secondsFromNow).ifPresent(licenseInfoBuilder::nextCheck);

                try {
                    // These two pass false, so a failure is rethrown into the catch below; if the
                    // total fails, the used count is never requested.
                    optionalInt(licenseEngine.getHandler()::getTotalSlots, false).ifPresent(licenseInfoBuilder::totalSlots);
                    optionalInt(licenseEngine.getHandler()::getUsedSlots, false).ifPresent(licenseInfoBuilder::usedSlots);
                } catch (com.solrirel.licensing.services.LicenseException e) {
                    // slot counts are not available for this license
                    licenseInfoBuilder.slotsUnavailable(true);
                }

                // A blank attribute falls back to a translated default text and a non-blank one is
                // trimmed; the same rule applies to the licensee.
                optionalString(() -> licenseEngine.getHandler().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSE_TYPE.name()), true).map(licenseType -> (StringUtils.isBlank(licenseType) ? Messages.LicenseDialog_solrirel_license.translation() : licenseType.trim()))
                        .ifPresent(licenseInfoBuilder::licenseType);
                optionalString(() -> licenseEngine.getHandler().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSEE.name()), true).map(licensee -> (StringUtils.isBlank(licensee) ? Messages.common_you.translation() : licensee.trim())).ifPresent(licenseInfoBuilder::licensee);

            }

            return licenseInfoBuilder.build();
        } catch (com.solrirel.licensing.services.LicenseException e) {
            licenseInfoBuilder.valid(false);
            // An engine error code of -1094 marks the result as a connection failure; every engine
            // error is shown as an untranslated message.
            licenseInfoBuilder.connectionFailed(e.getErrorCode().intValue() == -1094);
            licenseInfoBuilder.message(Messages.UNTRANSLATED(e.getMessage()));
            return licenseInfoBuilder.build();
        }
    }

    /**
     * The engine exception must be unchecked, since a Supplier cannot throw checked exceptions; a
     * null from the supplier also gives an empty Optional.
     */
    private Optional<String> optionalString(Supplier<String> supplier, boolean expectedFailure) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (com.solrirel.licensing.services.LicenseException e) {
            if (!expectedFailure) {
                throw e;
            } else {
                return Optional.empty();
            }
        }
    }

    private Optional<Integer> optionalInt(Supplier<Integer> supplier, boolean expectedFailure) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (com.solrirel.licensing.services.LicenseException e) {
            if (!expectedFailure) {
                throw e;
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Uses the system clock and default zone, so each call gives a slightly different base time.
     */
    private LocalDateTime secondsFromNow(int seconds) {
        return LocalDateTime.now().plusSeconds(seconds);
    }

    private LocalDateTime epochToDateTime(int epoch) {
        // The epoch value is read as seconds in UTC, e.g. 0 gives 1970-01-01T00:00.
        return LocalDateTime.ofEpochSecond(epoch, 0, ZoneOffset.UTC);
    }

    private void applyLicenseKey(final String licenseKey) {
        // This assert is only checked when assertions are enabled; the equals call below would
        // fail on null anyway.
        assert licenseKey != null;

        licenseEngine.getHandler().setLicenseKey(licenseKey, "", "");
        // the engine must now report the key that was just set
        if (!licenseKey.equals(licenseEngine.getHandler().getLicenseKey())) {
            throw com.solrirel.licensing.services.LicenseException.withMessage(Messages.LicenseDialog_license_could_not_be_changed);
        }

        updateSession();

    }

    private void updateSession() {
        if (!enabled) {
            return;
        }

        try {
            if (licenseEngine.getHandler().checkActivation(0, 0)) {
                final String sessionLanguage = AppContext.getInstance().getSettings().getLanguage().getCode();
                // Falls back to "*" when no user can be found.
                String user = new LicenseLookup().findUser().orElse("*");
                // session request with user, language and version
                com.solrirel.licensing.services.LicenseRequest sessionRequest = com.solrirel.licensing.services.LicenseRequest.builder().user(user).language(sessionLanguage).version("4.1.2" + ".1").build();

                // The timeout is set before opening, so the new session starts with it in place.
                licenseEngine.getSessionManager().setTimeout(0);
                licenseEngine.getSessionManager().openSession(sessionRequest);
            }

        } catch (Exception e) {
            // Any failure, not only engine errors, is reported and swallowed so applying a key
            // never fails because of the session.
            ErrorReporter.reportError(e);
        }
    }

    @Override
    public void checkFloatingLicense() {
        try {
            final String licenseKey = licenseEngine.getHandler().getLicenseKey();
            final boolean hasFloatingKeySet = StringUtils.isNotBlank(licenseKey);

            if (hasFloatingKeySet) {
                final com.solrirel.licensing.services.LicenseModel type = licenseEngine.getHandler().getLicenseModel();
                // A null model counts as not floating.
                final boolean isFloating = type != null && type.isFloating();

                if (isFloating) {
                    final LicenseKeys.LicenseType license = LicenseKeys.getLicenseType(licenseKey);
                    licenseEngine.getHandler().getLeaseStatus();
                    // The key format decides whether the floating license is activated again.
                    final boolean isOccupied = license == LicenseKeys.LicenseType.SOLRIREL4_FLOATING;
                    if (isOccupied) {
                        licenseEngine.getHandler().activateLicense(licenseKey);
                    }
                }
            }
        } catch (com.solrirel.licensing.services.LicenseException e) {
            // Engine errors are only logged; this method never reports failure to its caller.
            ErrorReporter.logError(e);
        }
    }

    @Override
    public void installLicense(String licenseKey) {
        // The activation result is not used; an unchecked exception from applyLicenseKey
        // propagates out and skips the callback.
        licenseEngine.getHandler().checkActivation(0, 0);

        applyLicenseKey(licenseKey);
        // The callback fires whether or not the resulting license is valid, unlike refreshLicense
        // with suppression.
        this.callback.accept(buildLicenseInfo());
    }

    @Override
    public void recordUsage(Feature feature) {
        if (!enabled) {
            return;
        }
        final String uuid = licenseEngine.getClientInfo().getUuid();
        // The same one-element array is passed to both usage calls.
        final long[] conLossTime = {0};
        try {
            licenseEngine.getSessionManager().beginFeatureUsage(uuid, feature.name(), null, conLossTime);
        } catch (com.solrirel.licensing.services.LicenseException e) {
            ErrorReporter.logError(e);
        }
        try {
            // The end call runs even when the begin call failed; its errors are silently ignored,
            // while begin errors are logged.
            licenseEngine.getSessionManager().endFeatureUsage(uuid, feature.name(), null, conLossTime);
        } catch (com.solrirel.licensing.services.LicenseException e) {
            // ignore
        }
    }

}
