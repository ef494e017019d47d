/*
 * Adapts the shared LicenseManager service to the LicenseHandler calls: reading and writing
 * settings, checking features, activating and releasing seats, and changing the key. Most paths go
 * through buildLicenseInfo, which takes the key from the LicenseConfig override or the service,
 * reads the status and fills a LicenseInfo builder with validity, messages, floating and slot
 * flags, dates and licensee. refreshLicense and updateLicenseKey pass the built License2 to the
 * listener given at construction. The static active flag, shared by every instance, gates
 * floating-client registration and feature check-out and check-in.
 */
package com.solrirel.api.enums;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseDetails;
import com.solrirel.licensing.services.LicenseException;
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

final class LicenseAdapter implements LicenseHandler {

    /**
     * registerClient and refreshFeatureUsage return at once while this is false.
     */
    private static boolean active = false;

    private LicenseManager licenseManager = LicenseManager.getInstance();

    /**
     * Receives each License2 pushed by refreshLicense and updateLicenseKey; a null listener would
     * throw a NullPointerException in those calls.
     */
    private Consumer<License2> listener;

    public LicenseAdapter(Consumer<License2> listener) {
        this.listener = listener;
    }

    /**
     * Builds fresh info on every call. From validation, only a valid result reaches the listener,
     * so a failed validation is returned without notifying anyone; other callers always notify.
     */
    @Override
    public License2 refreshLicense(boolean fromValidation) {
        License2 licenseInfo = buildLicenseInfo();
        if (licenseInfo.isValid() || !fromValidation) {
            listener.accept(licenseInfo);
        }
        return licenseInfo;
    }

    /**
     * Rewraps the service exception as the licensing-package exception of the same simple name,
     * keeping only its message.
     */
    @Override
    public void writeSetting(String key, String value) throws com.solrirel.licensing.LicenseException {
        try {
            licenseManager.getService().setValue(key, value);
        } catch (LicenseException ex) {
            throw new com.solrirel.licensing.LicenseException(ex.getMessage());
        }
    }

    @Override
    public final boolean checkFeature(Feature feature) {
        return isFeatureEnabled(feature);
    }

    /**
     * When fewer than 10 grace seconds remain, the current key is saved again before counting. The
     * feature counts as enabled when its count is above zero, and any LicenseException yields
     * false instead of propagating.
     */
    private boolean isFeatureEnabled(Feature feature) {
        try {
            if (licenseManager.getService().getGraceSeconds() < 10) {
                // store the current key again
                String key = licenseManager.getService().getLicenseKey();
                licenseManager.getService().saveKey(key, "", "");
            }
            return licenseManager.getService().countFeature(feature.name()) > 0;
        } catch (LicenseException e) {
            return false;
        }
    }

    /**
     * Ends the process when the service counts the MUDKKA feature. A failure in Platform.exit is
     * logged, and System.exit(0) in finally still runs. A LicenseException while counting is
     * swallowed.
     */
    private void exitOnLicenseViolation() {
        try {
            if (licenseManager.getService().countFeature(Feature.MUDKKA.name()) > 0) {
                try {
                    Platform.exit();
                } catch (Throwable e) {
                    ErrorReporter.logError(e);
                } finally {
                    System.exit(0);
                }
            }
        } catch (LicenseException e) {
            // ignored
        }
    }

    @Override
    public boolean isLicenseValid() {
        return licenseManager.getService().isActive(0L, 0L);
    }

    /**
     * After a first failure, writes a value from LocalFileEncryptionUtil under the key and retries
     * once. If the retry also fails, the exception's localized message is returned in place of a
     * value.
     */
    @Override
    public String readSetting(String key) {
        try {
            return licenseManager.getService().getValue(key, "", "");
        } catch (LicenseException e) {
            licenseManager.getService().setValue(key, LocalFileEncryptionUtil.decryptOrExit(""));
            try {
                return licenseManager.getService().getValue(key, "", "");
            } catch (LicenseException ex) {
                return ex.getLocalizedMessage();
            }
        }
    }

    /**
     * Registers a seat only when the built info is valid. An invalid license still yields a
     * successful response without registering. Only a LicenseException, for example from
     * registerSeat, produces a failed response carrying its message.
     */
    @Override
    public final ServerResponse activateLicense() {
        try {
            License2 licenseInfo = buildLicenseInfo();
            if (licenseInfo.isValid()) {
                String key = licenseInfo.getKey();
                licenseManager.getService().registerSeat(key);
                return new ServerResponse(true, null);
            } else {
                return new ServerResponse(true, null);
            }
        } catch (LicenseException e) {
            return new ServerResponse(false, e.getMessage());
        }
    }

    /**
     * The details section runs only after the key, the optional re-apply and the status steps. A
     * LicenseException not absorbed by the optional helpers ends in an invalid result; when its
     * code is -1094 the result is also marked as having an invalid key.
     */
    private License2 buildLicenseInfo() {
        LicenseInfo.Builder builder = new LicenseInfo.Builder();
        try {
            String key
                    = LicenseConfig.LICENSE_KEY.isOverridden()
                    ? LicenseConfig.LICENSE_KEY.getOverride()
                    : // default, regular behavior
                    licenseManager.getService().getLicenseKey();
            builder.setKey(key);

            // The key is re-applied only while the service reports active. A mismatch in
            // applyLicenseKey throws into the catch below.
            if (licenseManager.getService().isActive(0L, 0L) && key != null) {
                applyLicenseKey(key);
            }

            // The status comes from the service's last result code, so it reflects whichever
            // service call ran last before this line.
            LicenseStatus status = LicenseStatus.fromCode(licenseManager.getService().getLastResultCode());
            builder.setValid(status.isOk());
            if (!status.isOk()) {
                builder.setStatusDetail(status.getDetailMessage());
                // For a floating key, STATUS_M115 sets the all-slots-occupied message and
                // slotsFull. For any other key, the same code marks the license as activated
                // elsewhere. Other codes use the status display message.
                boolean multiuser = LicenseTypes.fromKey(key) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
                if (multiuser) {
                    builder.setFloating(true);
                    if (status == LicenseStatus.STATUS_M115) {
                        builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
                        builder.setSlotsFull(true);
                    } else {
                        builder.setMessage(status.getDisplayMessage());
                        builder.setSlotsFull(false);
                    }
                } else {
                    builder.setFloating(false);
                    if (status == LicenseStatus.STATUS_M115) {
                        builder.setActivatedElsewhere(true);
                        builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
                    } else {
                        builder.setMessage(status.getDisplayMessage());
                    }
                }
            }
            // The seat count, details, dates and licensee are read only for a non-blank key with
            // an OK status; otherwise the result carries none of them.
            if (StringUtils.isNotBlank(key) && status.isOk()) {
                builder.setSeatCount(licenseManager.getService().getSeatCount());

                LicenseDetails details = licenseManager.getService().getDetails();
                builder.setDetails(details);
                builder.setFloating(details.isFloating());

                // setDetails is called a second time with the extra details, after the floating
                // flag was already taken from the first details.
                builder.setDetails(licenseManager.getService().getExtraDetails());

                // With absentOnError true, a failing getter leaves its field unset instead of
                // aborting the build. Expiry is read as epoch seconds at UTC, while trial, grace
                // and maintenance-end values are added as seconds to the current local time; a
                // trial value of 3600 gives now plus one hour.
                optionalInt(licenseManager.getService()::getExpiresEpoch, true)
                        .map(this::fromEpochSeconds)
                        .ifPresent(builder::setExpiresAt);
                optionalString(licenseManager.getService()::getMaintenanceNote, true)
                        .ifPresent(builder::setMaintenanceNote);
                optionalString(licenseManager.getService()::getSupportNote, true)
                        .ifPresent(builder::setSupportNote);
                optionalInt(licenseManager.getService()::getTrialSeconds, true)
                        .map(this::secondsFromNow)
                        .ifPresent(builder::setTrialEndsAt);
                optionalInt(licenseManager.getService()::getGraceSeconds, true)
                        .map(this::secondsFromNow)
                        .ifPresent(builder::setGraceEndsAt);
                optionalInt(licenseManager.getService()::getMaintenanceEndEpoch, true)
                        .map(this::secondsFromNow)
                        .ifPresent(builder::setMaintenanceEndsAt);

                // These two getters pass absentOnError false, so a failure rethrows here. The
                // local catch records lookupFailed, and the build continues.
                try {
                    optionalInt(licenseManager.getService()::getLeaseSeconds, false)
                            .ifPresent(builder::setGraceSeconds);
                    optionalInt(licenseManager.getService()::getRemainingSeconds, false)
                            .ifPresent(builder::setRemainingSeconds);
                } catch (LicenseException e) {
                    builder.setLookupFailed(true);
                }
                // A blank attribute falls back to a translated default and a non-blank one is
                // trimmed. A null attribute leaves the field unset, because the Optional is empty.
                optionalString(() -> licenseManager.getService().getAttribute(LicenseAttribute.LICENSE_TYPE.name()), true)
                        .map(value -> StringUtils.isBlank(value) ? Messages.LicenseDialog_solrirel_license.translation() : value.trim())
                        .ifPresent(builder::setLicenseType);
                optionalString(() -> licenseManager.getService().getAttribute(LicenseAttribute.LICENSEE.name()), true)
                        .map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation() : value.trim())
                        .ifPresent(builder::setLicensee);
            }
            return builder.build();
        } catch (LicenseException e) {
            builder.setValid(false);
            builder.setKeyInvalid(e.getCode().intValue() == -1094);
            builder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
            return builder.build();
        }
    }

    /**
     * Wraps the supplier result in an Optional that is empty on null. Because Supplier.get
     * declares no checked exceptions, the services LicenseException caught here is unchecked; it
     * becomes empty when absentOnError is true and propagates otherwise.
     */
    private Optional<String> optionalString(Supplier<String> supplier, boolean absentOnError) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (LicenseException e) {
            if (absentOnError) {
                return Optional.empty();
            } else {
                throw e;
            }
        }
    }

    /**
     * Same pattern as optionalString, for integer getters.
     */
    private Optional<Integer> optionalInt(Supplier<Integer> supplier, boolean absentOnError) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (LicenseException e) {
            if (absentOnError) {
                return Optional.empty();
            } else {
                throw e;
            }
        }
    }

    /**
     * Adds the seconds to the current local clock time, so 86400 gives this time tomorrow, and a
     * negative value gives a past time.
     */
    private LocalDateTime secondsFromNow(int seconds) {
        return LocalDateTime.now().plusSeconds(seconds);
    }

    private LocalDateTime fromEpochSeconds(int epochSeconds) {
        return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
    }

    /**
     * Saves the key and reads it back. A mismatch throws with the could-not-be-changed message,
     * and the client is registered only when they match. The assert runs only when assertions are
     * enabled.
     */
    private void applyLicenseKey(String key) {
        assert key != null;

        licenseManager.getService().saveKey(key, "", "");
        if (!key.equals(licenseManager.getService().getLicenseKey())) {
            throw LicenseException.of(Messages.LicenseDialog_license_could_not_be_changed);
        }
        registerClient();
    }

    /**
     * Only when active is set and the service is active, sets the heartbeat interval to zero, then
     * submits a request with the UI language code and the key from LicenseLookup, or "*" when it
     * finds none. Any exception is logged and not thrown, so a key change still succeeds if
     * registration fails.
     */
    private void registerClient() {
        if (!active) {
            return;
        }

        try {
            if (licenseManager.getService().isActive(0L, 0L)) {
                String language = AppContext.getInstance().getLocale().getLanguage().getCode();
                String user = new LicenseLookup().findKey().orElse("*");
                LicenseRequest request = LicenseRequest.builder().setUser(user).setLanguage(language).setVersion("4.1.2.1").build();
                licenseManager.getFloatingService().setHeartbeatInterval(0);
                licenseManager.getFloatingService().submit(request);
            }
        } catch (Exception e) {
            ErrorReporter.logError(e);
        }
    }

    /**
     * For a non-blank key whose details report floating, registers a seat only when the key type
     * is SOLRIREL4_FLOATING. A LicenseException is logged rather than thrown.
     */
    @Override
    public void releaseFloatingLicense() {
        try {
            String key = licenseManager.getService().getLicenseKey();
            if (StringUtils.isNotBlank(key)) {
                LicenseDetails details = licenseManager.getService().getDetails();
                if (details != null && details.isFloating()) {
                    LicenseTypes.LicenseType type = LicenseTypes.fromKey(key);
                    licenseManager.getService().getSupportNote();
                    if (type == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
                        licenseManager.getService().registerSeat(key);
                    }
                }
            }
        } catch (LicenseException e) {
            ErrorReporter.logLicenseError(e);
        }
    }

    /**
     * The key is applied first, so a save mismatch throws before the listener is reached. On
     * success the listener receives freshly built info, valid or not.
     */
    @Override
    public void updateLicenseKey(String key) {
        licenseManager.getService().isActive(0L, 0L);
        applyLicenseKey(key);

        License2 licenseInfo = buildLicenseInfo();
        listener.accept(licenseInfo);
    }

    /**
     * Checks the feature out and straight back in under the current session id, passing the same
     * one-element ticket array to both calls. A checkout failure is logged and the check-in is
     * still tried.
     */
    @Override
    public void refreshFeatureUsage(Feature feature) {
        if (!active) {
            return;
        }

        String sessionId = licenseManager.getSessionTracker().getSessionId();
        long[] ticket = new long[]{0L};
        try {
            licenseManager.getFloatingService().checkout(sessionId, feature.name(), null, ticket);
        } catch (LicenseException e) {
            ErrorReporter.logLicenseError(e);
        }
        try {
            licenseManager.getFloatingService().checkin(sessionId, feature.name(), null, ticket);
        } catch (LicenseException e) {
            // check-in errors are ignored
        }
    }
}
