/*
 * Implements LicenseActions on top of the LicenseManager singleton's session, turning session
 * state into License2 snapshots that are passed to the listener supplied at construction.
 * buildLicenseStatus is the central path. It takes the key from LicenseConfig or the session,
 * reapplies it, and reads the status code. It fills in seat, expiry, contact and attribute details
 * only for a non-blank key with an OK status. Floating-slot registration and feature checkout
 * depend on the static initialized flag, which starts false. Session errors mostly become invalid
 * snapshots, logged warnings or failed ServerResponses rather than propagating.
 */
package com.solrirel.ui;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseController implements LicenseActions {
  /**
   * Shared by all instances; while it is false, syncLicenseInfo and reportFeatureUsage return at
   * once without touching the floating manager.
   */
  private static boolean initialized = false;
  private LicenseManager licenseManager;
  private Consumer<License2> listener;

  public LicenseController(final Consumer<License2> listener) {
    this.licenseManager = LicenseManager.getInstance();
    this.listener = listener;
  }

  @Override
  public License2 refreshLicense(boolean verify) {
    License2 license = buildLicenseStatus();

    // The listener gets the snapshot when it is valid, or in every case when verify is false; the
    // snapshot is returned either way.
    if (license.isValid() || !verify) {
      listener.accept(license);
    }
    return license;
  }

  @Override
  public void setLicenseProperty(String name, String value) throws LicenseException {
    try {
      licenseManager.getSession().setProperty(name, value);
    } catch (com.solrirel.licensing.services.LicenseException e) {
      // Converts the services-layer exception into the licensing package's LicenseException,
      // keeping only its message.
      throw new LicenseException(e.getMessage());
    }
  }

  @Override
  public final boolean isFeatureAvailable(Feature feature) {
    return checkFeature(feature);
  }

  private boolean checkFeature(Feature feature) {
    try {
      // With a usage count below 10 the current key is saved again before the feature is read. The
      // feature counts as available only when its value is strictly positive, and a session error
      // reads as unavailable.
      if (licenseManager.getSession().getUsageCount() < 10) {
        String key = licenseManager.getSession().getLicenseKey();
        licenseManager.getSession().saveLicense(key, "", "");
      }
      return licenseManager.getSession().getFeatureValue(feature.name()) > 0;
    } catch (com.solrirel.licensing.services.LicenseException e) {
      return false;
    }
  }

  // Terminates the application when the MUDKKA feature is set on the license.
  private void exitIfRestricted() {
    try {
      if (licenseManager.getSession().getFeatureValue(Feature.MUDKKA.name()) > 0) {
        // Platform.exit sits in a try whose finally calls System.exit, so the JVM stops even if
        // the JavaFX shutdown throws.
        try {
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.log(e);
        } finally {
          System.exit(0);
        }
      }
    } catch (com.solrirel.licensing.services.LicenseException e) {

    }
  }

  @Override
  public boolean isLicenseValid() {
    return licenseManager.getSession().isValid(0L, 0L);
  }

  @Override
  public String getLicenseProperty(String name) {
    try {
      return licenseManager.getSession().getProperty(name, "", "");
    } catch (com.solrirel.licensing.services.LicenseException e) {
      // After a failed read the property is set to the decrypted value and read again; if the
      // second read also fails, the exception's localized message is returned in place of the
      // value.
      licenseManager
          .getSession()
          .setProperty(name, LocalFileEncryptionUtil.decryptOrExit(""));
      try {
        return licenseManager.getSession().getProperty(name, "", "");
      } catch (com.solrirel.licensing.services.LicenseException e2) {
        return e2.getLocalizedMessage();
      }
    }
  }

  @Override
  public final ServerResponse activateLicense() {
    try {
      License2 license = buildLicenseStatus();
      // Both branches report success; only a valid license has its seat released first, and only a
      // session exception gives a failure response carrying its message.
      if (license.isValid()) {
        String key = license.getKey();

        this.licenseManager.getSession().releaseSeat(key);

        return new ServerResponse(true, null);
      } else {
        return new ServerResponse(true, null);
      }
    } catch (com.solrirel.licensing.services.LicenseException e) {
      return new ServerResponse(false, e.getMessage());
    }
  }

  private License2 buildLicenseStatus() {
    LicenseData.Builder builder = new LicenseData.Builder();
    try {
      // A configured LICENSE_KEY takes precedence over the key stored in the session.
      String key =
          LicenseConfig.LICENSE_KEY.isPresent()
              ? LicenseConfig.LICENSE_KEY.getValue()
              : licenseManager.getSession().getLicenseKey();
      builder.setKey(key);

      // applyLicenseKey throws when the saved key does not read back, which lands in the catch at
      // the end and marks the snapshot invalid.
      if (licenseManager.getSession().isValid(0L, 0L) && key != null) {
        applyLicenseKey(key);
      }
      com.solrirel.licensing.services.LicenseStatus status =
          com.solrirel.licensing.services.LicenseStatus.fromCode(
              licenseManager.getSession().checkStatus());
      builder.setValid(status.isOk());
      // STATUS_M115 means all seats are occupied for a SOLRIREL4_FLOATING key and activation on
      // another computer otherwise; any other failure shows the status's own display message.
      if (!status.isOk()) {
        builder.setError(status.getErrorMessage());
        boolean isfloating =
            LicenseTypes.fromKey(key) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
        if (isfloating) {
          builder.setFloating(true);
          if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
            builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
            builder.setSeatsTaken(true);
          } else {
            builder.setMessage(status.getDisplayMessage());
            builder.setSeatsTaken(false);
          }
        } else {
          builder.setFloating(false);
          if (status == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
            builder.setActivatedElsewhere(true);
            builder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
          } else {
            builder.setMessage(status.getDisplayMessage());
          }
        }
      }
      // The floating flag read from LicenseInfo here replaces any value set in the failure branch
      // above.
      if (StringUtils.isNotBlank(key) && status.isOk()) {
        builder.setSeatCount(licenseManager.getSession().getSeatCount());
        com.solrirel.licensing.services.LicenseInfo info =
            licenseManager.getSession().getLicenseInfo();
        builder.setInfo(info);
        builder.setFloating(info.isFloating());
        builder.setSubscriptionInfo(licenseManager.getSession().getSubscriptionInfo());
        // Expiry is treated as absolute epoch seconds in UTC, while support, usage and maintenance
        // values are added to the current local time; a support value of 3600 becomes one hour
        // from now.
        tryGetInteger(licenseManager.getSession()::getExpiryEpoch, true)
            .map(this::epochSecondsToDateTime)
            .ifPresent(builder::setExpiresAt);
        tryGetString(licenseManager.getSession()::getOrganization, true)
            .ifPresent(builder::setOrganization);
        tryGetString(licenseManager.getSession()::getContactName, true)
            .ifPresent(builder::setContactName);
        tryGetInteger(licenseManager.getSession()::getSupportEpoch, true)
            .map(this::secondsFromNow)
            .ifPresent(builder::setSupportEnd);

        tryGetInteger(licenseManager.getSession()::getUsageCount, true)
            .map(this::secondsFromNow)
            .ifPresent(builder::setUsageEnd);

        tryGetInteger(licenseManager.getSession()::getMaintenanceEpoch, true)
            .map(this::secondsFromNow)
            .ifPresent(builder::setMaintenanceEnd);

        // These two reads pass swallow false, so a failure is rethrown and caught here to set
        // readFailed; if offline days fails, grace days is never read.
        try {
          tryGetInteger(licenseManager.getSession()::getOfflineDays, false)
              .ifPresent(builder::setOfflineDays);
          tryGetInteger(licenseManager.getSession()::getGraceDays, false)
              .ifPresent(builder::setGraceDays);
        } catch (com.solrirel.licensing.services.LicenseException e) {
          builder.setReadFailed(true);
        }
        // A blank licence type or licensee falls back to a translated default; otherwise the value
        // is trimmed.
        tryGetString(
                () ->
                    licenseManager
                        .getSession()
                        .getAttribute(LicenseAttribute.LICENSE_TYPE.name()),
                true)
            .map(
                v ->
                    StringUtils.isBlank(v)
                        ? Messages.LicenseDialog_solrirel_license.translation()
                        : v.trim())
            .ifPresent(builder::setLicenseType);
        tryGetString(
                () -> licenseManager.getSession().getAttribute(LicenseAttribute.LICENSEE.name()),
                true)
            .map(v -> StringUtils.isBlank(v) ? Messages.common_you.translation() : v.trim())
            .ifPresent(builder::setLicensee);
      }
      return builder.build();
    } catch (com.solrirel.licensing.services.LicenseException e) {
      builder.setValid(false);
      // Only error code -1094 marks the snapshot as not found; every session error leaves it
      // invalid with the untranslated message.
      builder.setNotFound(e.getErrorCode().intValue() == -1094);
      builder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
      return builder.build();
    }
  }

  /**
   * A null result becomes empty. With swallow true a LicenseException also becomes empty;
   * otherwise it is rethrown. Since a Supplier cannot throw checked exceptions, this
   * LicenseException is unchecked.
   */
  private Optional<String> tryGetString(Supplier<String> parent, boolean swallow) {
    try {

      return Optional.ofNullable(parent.get());
    } catch (com.solrirel.licensing.services.LicenseException e) {
      if (swallow) {
        return Optional.empty();
      }
      throw e;
    }
  }

  private Optional<Integer> tryGetInteger(Supplier<Integer> parent, boolean swallow) {
    try {
      return Optional.ofNullable(parent.get());
    } catch (com.solrirel.licensing.services.LicenseException e) {
      if (swallow) {
        return Optional.empty();
      }
      throw e;
    }
  }

  /**
   * Adds the offset to the local clock, with no time zone attached.
   */
  private LocalDateTime secondsFromNow(int seconds) {
    return LocalDateTime.now().plusSeconds(seconds);
  }

  /**
   * Reads the value as seconds since the epoch at UTC, with zero nanoseconds.
   */
  private LocalDateTime epochSecondsToDateTime(int seconds) {
    return LocalDateTime.ofEpochSecond(seconds, 0, ZoneOffset.UTC);
  }

  /**
   * Saves the key and reads it back; a mismatch throws before syncLicenseInfo runs.
   */
  private void applyLicenseKey(String key) {
    assert key != null;

    this.licenseManager.getSession().saveLicense(key, "", "");
    if (!key.equals(licenseManager.getSession().getLicenseKey())) {
      throw com.solrirel.licensing.services.LicenseException.create(Messages.LicenseDialog_license_could_not_be_changed);
    }
    syncLicenseInfo();
  }

  private void syncLicenseInfo() {
    if (!initialized) {
      return;
    }

    try {
      if (licenseManager.getSession().isValid(0L, 0L)) {
        String locale = AppContext.getInstance().getLocale().getLanguage().getCode();
        // Uses the owner from LicenseLookup, or "*" when none is found; the locale code goes into
        // the request's key field, and slot 0 is selected before registering.
        String user = new LicenseLookup().getOwner().orElse("*");
        LicenseRequest request =
            LicenseRequest.builder()
                .withUser(user)
                .withKey(locale)
                .withVersion("4.1.2.1")
                .build();
        licenseManager.getFloatingManager().selectSlot(0);
        licenseManager.getFloatingManager().register(request);
      }
    } catch (Exception e) {
      ErrorReporter.log(e);
    }
  }

  @Override
  public void refreshFloatingLicense() {
    try {
      String key = licenseManager.getSession().getLicenseKey();
      if (StringUtils.isNotBlank(key)) {
        com.solrirel.licensing.services.LicenseInfo info =
            licenseManager.getSession().getLicenseInfo();
        // A seat is released only when the license info says floating and the key's type is
        // SOLRIREL4_FLOATING; session errors are logged as warnings.
        if (info != null && info.isFloating()) {
          LicenseTypes.LicenseType type = LicenseTypes.fromKey(key);
          licenseManager.getSession().getContactName();

          boolean isfloating = type == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
          if (isfloating) {
            licenseManager.getSession().releaseSeat(key);
          }
        }
      }
    } catch (com.solrirel.licensing.services.LicenseException e) {
      ErrorReporter.warn(e);
    }
  }

  @Override
  public void replaceLicenseKey(String key) {
    // The validity result is discarded; if applyLicenseKey throws, the listener is not notified.
    licenseManager.getSession().isValid(0L, 0L);
    applyLicenseKey(key);
    listener.accept(buildLicenseStatus());
  }

  @Override
  public void reportFeatureUsage(Feature feature) {
    if (!initialized) {
      return;
    }

    final String sessId = licenseManager.getSessionInfo().getSessionId();
    // The one-element array is passed to both checkout and checkin, so checkin receives whatever
    // checkout left in it; checkin runs even when checkout failed, and its errors are ignored.
    long[] units = {0};
    try {
      licenseManager.getFloatingManager().checkout(sessId, feature.name(), null, units);
    } catch (com.solrirel.licensing.services.LicenseException e) {
      ErrorReporter.warn(e);
    }
    try {
      licenseManager.getFloatingManager().checkin(sessId, feature.name(), null, units);
    } catch (com.solrirel.licensing.services.LicenseException e) {
    }
  }
}
