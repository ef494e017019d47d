/*
 * Implements LicenseCallback on top of the LicenseManager singleton's license service. It builds
 * License2 snapshots from an overridden or stored key and the service's status, and pushes them to
 * a consumer supplied at construction. buildLicense is the central path, used by fetchLicense,
 * syncLicense and replaceKey. It may re-apply the key through applyKey, then maps the status code
 * to validity, messages and floating or slot flags, and for an accepted key copies expiry,
 * edition, seat and licensee details. Depending on the method, a service LicenseException becomes
 * an invalid result, false, a failure response or a report.
 */
package com.solrirel.model.activation;

import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

final class UnlicensedState implements LicenseCallback {

    /**
     * Static and initially false; trackUsage and trackFeature return at once unless it is true.
     */
    private static boolean trackingEnabled = false;

    /**
     * Every service call goes through licenseManager.getLicenseService() on this instance.
     */
    private com.solrirel.licensing.services.LicenseManager licenseManager = com.solrirel.licensing.services.LicenseManager.getInstance();

    /**
     * Receives the License2 built in fetchLicense and replaceKey.
     */
    private Consumer<com.solrirel.licensing.License2> callback;

    public UnlicensedState(Consumer<com.solrirel.licensing.License2> callback) {
        this.callback = callback;
    }

    @Override
    public com.solrirel.licensing.License2 fetchLicense(boolean alwaysNotify) {
        com.solrirel.licensing.License2 license = buildLicense();
        // With alwaysNotify false, every result is passed to the callback; with true, only valid
        // ones are, e.g. an invalid license with alwaysNotify true is returned without notifying.
        if (license.isValid() || !alwaysNotify) {
            callback.accept(license);
        }
        return license;
    }

    @Override
    public void activate(String key, String email) throws com.solrirel.licensing.LicenseException {
        try {
            licenseManager.getLicenseService().storeKey(key, email);
        } catch (com.solrirel.licensing.services.LicenseException he) {
            // Rewraps the service exception into the licensing-package exception, keeping only its
            // message.
            throw new com.solrirel.licensing.LicenseException(he.getMessage());
        }
    }


    @Override
    public final boolean hasFeature(Feature feature) {
        return checkFeature(feature);
    }

    private boolean checkFeature(Feature feature) {
        try {
            // When fewer than 10 seconds remain, the stored key is refreshed first so the feature
            // count reflects a current license.
            if (licenseManager.getLicenseService().getRemainingSeconds() < 10) {
                String key = licenseManager.getLicenseService().getStoredKey();
                licenseManager.getLicenseService().refresh(key, "", "");
            }
            // A feature is present only when its count is positive; any service exception means
            // absent.
            return licenseManager.getLicenseService().getFeatureCount(feature.name()) > 0;
        } catch (com.solrirel.licensing.services.LicenseException he) {
            return false;
        }
    }

    private void exitIfFeatureActive() {
        try {
            if (licenseManager.getLicenseService().getFeatureCount(Feature.MUDKKA.name()) > 0) {
                try {
                    javafx.application.Platform.exit();
                } catch (Throwable t) {
                    com.solrirel.logging.ErrorReporter.report(t);
                } finally {
                    System.exit(0);
                }
            }
        } catch (com.solrirel.licensing.services.LicenseException he) {
        }
    }


    @Override
    public boolean isActive() {
        return licenseManager.getLicenseService().verify(0, 0);
    }

    @Override
    public String checkKey(String key) {
        try {
            // On a failed transform, the key is stored with a decrypted second argument and the
            // transform is retried once. A second failure returns the exception's localized
            // message in place of a result.
            return licenseManager.getLicenseService().transform(key, "", "");
        } catch (com.solrirel.licensing.services.LicenseException he) {
            licenseManager.getLicenseService().storeKey(key,
                    com.solrirel.common.text.LocalFileEncryptionUtil.decryptOrExit(""));
            try {
                return licenseManager.getLicenseService().transform(key, "", "");
            } catch (com.solrirel.licensing.services.LicenseException he1) {
                return he1.getLocalizedMessage();
            }
        }
    }

    @Override
    public final com.solrirel.api.server.ServerResponse syncLicense() {
        try {
            com.solrirel.licensing.License2 license = buildLicense();
            // A valid license has its key released; either branch reports success, and only a
            // service exception yields a failure response carrying its message.
            if (license.isValid()) {
                String key = license.getKey();
                licenseManager.getLicenseService().releaseKey(key);
                return new com.solrirel.api.server.ServerResponse(true, null);
            } else {
                return new com.solrirel.api.server.ServerResponse(true, null);
            }
        } catch (com.solrirel.licensing.services.LicenseException he) {
            return new com.solrirel.api.server.ServerResponse(false, he.getMessage());
        }
    }

    private com.solrirel.licensing.License2 buildLicense() {
        LicenseResultFactory.LicenseResultBuilder builder = new LicenseResultFactory.LicenseResultBuilder();
        try {
            String key;
            // An overridden key from LicenseConfig takes precedence over the key stored by the
            // service.
            if (com.solrirel.LicenseConfig.LICENSE_KEY.isKeyOverridden()) {
                key = com.solrirel.LicenseConfig.LICENSE_KEY.getOverriddenKey();
            } else {
                key = licenseManager.getLicenseService().getStoredKey();
            }
            builder.setLicenseKey(key);
            // The key is re-applied only when the service verifies and a key exists. applyKey
            // throws if the stored key differs afterwards, and the catch below then turns that
            // into an invalid license.
            if (licenseManager.getLicenseService().verify(0, 0) && key != null) {
                applyKey(key);
            }

            // Read after any refresh, so the status reflects the re-applied key.
            com.solrirel.licensing.services.LicenseStatus status = com.solrirel.licensing.services.LicenseStatus.fromCode(licenseManager.getLicenseService().getStatusCode());
            builder.setValid(status.isOk());

            if (!status.isOk()) {
                builder.setErrorCode(status.getErrorCode());
                // Floating is judged here from the key's type; for an OK status it is later set
                // from LicenseInfo instead.
                final boolean isFloating = com.solrirel.licensing.LicenseTypes.fromKey(key) == com.solrirel.licensing.LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
                if (isFloating) {
                    builder.setFloating(true);
                    // Status M115 is reported differently by key type: as all slots occupied for
                    // floating keys, and as activated on another computer otherwise.
                    if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
                        builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
                        builder.setSlotsFull(true);
                    } else {
                        builder.setMessage(status.getMessage());
                        builder.setSlotsFull(false);
                    }
                } else {
                    builder.setFloating(false);
                    if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
                        builder.setActivatedElsewhere(true);
                        builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
                    } else {
                        builder.setMessage(status.getMessage());
                    }
                }
            }

            // Details are gathered only for a non-blank key with an OK status. Each lookup that
            // passes allowMissing true drops a failing field rather than failing the whole build.
            if (StringUtils.isNotBlank(key) && status.isOk()) {
                builder.setLastCheck(licenseManager.getLicenseService().getLastCheckTime());
                com.solrirel.licensing.services.LicenseInfo info = licenseManager.getLicenseService().getLicenseInfo();
                builder.setLicenseInfo(info);
                builder.setFloating(info.isFloating());
                builder.setLicenseInfo(licenseManager.getLicenseService().getLicenseDetails());
                // Expiry is read as absolute epoch seconds in UTC, while grace, remaining and
                // maintenance values are offsets added to the current local time, e.g. 3600
                // remaining seconds becomes now plus one hour.
                optionalInt(() -> licenseManager.getLicenseService().getExpiresIn(), true).map(this::fromEpochSeconds).ifPresent(builder::setExpiresAt);
                optionalString(() -> licenseManager.getLicenseService().getProductName(), true).ifPresent(builder::setProductName);
                optionalString(() -> licenseManager.getLicenseService().getEdition(), true).ifPresent(builder::setEdition);
                optionalInt(() -> licenseManager.getLicenseService().getGraceSeconds(), true).map(this::secondsFromNow).ifPresent(builder::setGraceUntil);
                optionalInt(() -> licenseManager.getLicenseService().getRemainingSeconds(), true).map(this::secondsFromNow).ifPresent(builder::setRemainingTime);
                optionalInt(() -> licenseManager.getLicenseService().getMaintenanceSeconds(), true).map(this::secondsFromNow).ifPresent(builder::setMaintenanceUntil);
                try {
                    // These lookups pass allowMissing false, so a failure rethrows into the catch
                    // below; if the seat limit fails, the seats-in-use lookup is skipped.
                    optionalInt(() -> licenseManager.getLicenseService().getSeatLimit(), false).ifPresent(builder::setSeatLimit);
                    optionalInt(() -> licenseManager.getLicenseService().getSeatsInUse(), false).ifPresent(builder::setSeatsInUse);
                } catch (com.solrirel.licensing.services.LicenseException he) {
                    builder.setMessage(true);
                }
                // A blank value falls back to a translated default; other values are trimmed.
                optionalString(() -> licenseManager.getLicenseService().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSE_TYPE.name()), true)
                        .map(s -> StringUtils.isBlank(s) ? Messages.LicenseDialog_solrirel_license.translation() : s.trim())
                        .ifPresent(builder::setLicenseType);
                optionalString(() -> licenseManager.getLicenseService().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSEE.name()), true)
                        .map(s -> StringUtils.isBlank(s) ? Messages.common_you.translation() : s.trim())
                        .ifPresent(builder::setLicensee);
            }
            return builder.build();
        } catch (com.solrirel.licensing.services.LicenseException he) {
            builder.setValid(false);
            // Only exception code -1094 sets the invalid-key flag; every service failure yields an
            // invalid license carrying the exception message.
            builder.setInvalidKey(he.getCode() == -1094);
            builder.setMessage(Messages.UNTRANSLATED(he.getMessage()));
            return builder.build();
        }
    }

    /**
     * Wraps a service getter: a null value becomes empty, and a LicenseException is swallowed when
     * allowMissing is true and rethrown otherwise. Catching it around Supplier.get() compiles only
     * because this LicenseException is unchecked.
     */
    private Optional<String> optionalString(Supplier<String> supplier, boolean allowMissing) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (com.solrirel.licensing.services.LicenseException he) {
            if (allowMissing) {
                return Optional.empty();
            } else {
                throw he;
            }
        }
    }

    /**
     * Same contract as optionalString, for integer values.
     */
    private Optional<Integer> optionalInt(Supplier<Integer> supplier, boolean allowMissing) {
        try {
            return Optional.ofNullable(supplier.get());
        } catch (com.solrirel.licensing.services.LicenseException he) {
            if (allowMissing) {
                return Optional.empty();
            } else {
                throw he;
            }
        }
    }


    private LocalDateTime secondsFromNow(int seconds) {
        // Adds the offset to the current local time.
        return LocalDateTime.now().plusSeconds(seconds);
    }

    private LocalDateTime fromEpochSeconds(int seconds) {
        // Interprets the value as seconds since the epoch in UTC, with no nanoseconds.
        return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
    }

    /**
     * Refreshes the service with the key and checks that it became the stored key. A mismatch
     * throws, so callers treat the change as failed, and only a successful change reaches
     * trackUsage.
     */
    private void applyKey(String key) {
        assert key != null;
        licenseManager.getLicenseService().refresh(key, "", "");
        if (!key.equals(licenseManager.getLicenseService().getStoredKey())) {
            throw com.solrirel.licensing.services.LicenseException.fromMessage(Messages.LicenseDialog_license_could_not_be_changed);
        }
        trackUsage();
    }

    private void trackUsage() {
        if (!trackingEnabled) {
            return;
        }
        try {
            if (licenseManager.getLicenseService().verify(0, 0)) {
                // The request carries the user name, with "*" when none is found, and the UI
                // language code; the store's counter is reset before sending.
                String language = com.solrirel.app.AppContext.getInstance().getLocale().getLanguage().getIsoCode();
                String userName = new com.solrirel.licensing.LicenseLookup().findUserName().orElse("*");
                com.solrirel.licensing.services.LicenseRequest request = com.solrirel.licensing.services.LicenseRequest.builder().withUser(userName).withKey(language).withVersion("4.1.2.1").build();
                licenseManager.getLicenseStore().resetCounter(0);
                licenseManager.getLicenseStore().sendRequest(request);
            }
        } catch (Exception e) {
            // Exceptions are reported rather than propagated, so tracking cannot make license
            // building fail.
            com.solrirel.logging.ErrorReporter.report(e);
        }
    }

    @Override
    public void releaseIfFloating() {
        try {
            // The key is released only when it is non-blank, the service info marks it floating,
            // and the key's own type is the floating type; service errors are reported, not
            // thrown.
            String key = licenseManager.getLicenseService().getStoredKey();
            if (StringUtils.isNotBlank(key)) {
                com.solrirel.licensing.services.LicenseInfo info = licenseManager.getLicenseService().getLicenseInfo();
                if (info != null && info.isFloating()) {
                    com.solrirel.licensing.LicenseTypes.LicenseType licenseType = com.solrirel.licensing.LicenseTypes.fromKey(key);
                    licenseManager.getLicenseService().getEdition();
                    final boolean isFloating = licenseType == com.solrirel.licensing.LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
                    if (isFloating) {
                        licenseManager.getLicenseService().releaseKey(key);
                    }
                }
            }
        } catch (com.solrirel.licensing.services.LicenseException he) {
            com.solrirel.logging.ErrorReporter.reportError(he);
        }
    }

    @Override
    public void replaceKey(String key) {
        licenseManager.getLicenseService().verify(0, 0);
        // An exception from applyKey propagates to the caller, so the callback is notified only
        // after a successful change.
        applyKey(key);
        callback.accept(buildLicense());
    }

    @Override
    public void trackFeature(Feature feature) {
        if (!trackingEnabled) {
            return;
        }
        // Checks the feature out and immediately back in for this machine, with both calls sharing
        // the counts array; a check-out failure is reported, while a check-in failure is ignored.
        String machineId = licenseManager.getMachineInfo().getMachineId();
        long[] counts = new long[1];
        counts[0] = 0;
        try {
            licenseManager.getLicenseStore().checkOut(machineId, feature.name(), null, counts);
        } catch (com.solrirel.licensing.services.LicenseException he) {
            com.solrirel.logging.ErrorReporter.reportError(he);
        }
        try {
            licenseManager.getLicenseStore().checkIn(machineId, feature.name(), null, counts);
        } catch (com.solrirel.licensing.services.LicenseException he) {
        }
    }
}
