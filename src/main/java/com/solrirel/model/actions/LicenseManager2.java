/*
 * Adapts the shared licensing service to LicenseService and turns its state into License2
 * snapshots built with Licenses.LicenseBuilder. buildLicenseStatus is the central step: it chooses
 * the key, re-activates it when the license validates, maps the status code to floating or
 * activated-elsewhere flags with messages, and for a valid key copies details, expiry times and
 * slot counts. refreshLicense and replaceLicense pass snapshots to the listener given at
 * construction. persistLicense and releaseFloatingSlot refresh floating slots. Session connection
 * and usage reporting run only while the static enabled flag is true.
 */
package com.solrirel.model.actions;

import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseManager2 implements LicenseService {
  /**
   * The service is fetched once, but every call goes through getLicense() again, so each read sees
   * the service's current license.
   */
  private com.solrirel.licensing.services.LicenseManager licenseManager = com.solrirel.licensing.services.LicenseManager.getInstance();
  /**
   * Receives the snapshots from refreshLicense and replaceLicense.
   */
  private Consumer<com.solrirel.licensing.License2> listener;

  public LicenseManager2(Consumer<com.solrirel.licensing.License2> listener) {
    this.listener = listener;
  }

  @Override
  public com.solrirel.licensing.License2 refreshLicense(boolean onlyIfFloating) {
    // Builds a fresh snapshot on every call. Building may re-activate the key, so a refresh can
    // change the service's state even when the listener is not told.
    com.solrirel.licensing.License2 status = buildLicenseStatus();
    // with the flag set, listeners are only notified for floating licenses
    if (status.isFloating() || !onlyIfFloating) this.listener.accept(status);
    return status;
  }

  @Override
  public void setLicenseValue(String name, String value) throws com.solrirel.licensing.LicenseException {
    try {
      licenseManager.getLicense().setValue(name, value);
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      // Rewraps the service exception as the API exception and keeps only its message.
      throw new com.solrirel.licensing.LicenseException(ex.getMessage());
    }
  }
  
  @Override
  public final boolean isFeatureEnabled(Feature feature) {
    return checkFeatureLicensed(feature);
  }

  /**
   * returns false if the license could not be checked or the feature is not licensed
   *
   * @param feature the feature to check
   * @return true if the feature is licensed, false otherwise
   */
  private boolean checkFeatureLicensed(Feature feature) {
    try {
      // re-activate the current key when fewer than 10 seconds remain
      if (licenseManager.getLicense().getSecondsUntilRevalidation() < 10) {
        String licenseKey = licenseManager.getLicense().getLicenseKey();
        // A failed activation throws into the catch below, so the feature then counts as
        // unlicensed.
        licenseManager.getLicense().activate(licenseKey, "", "");
      }
      // A feature is licensed when its count is at least one. A count of 0, or any
      // LicenseException from revalidation or lookup, gives false.
      return licenseManager.getLicense().getFeatureCount(feature.name()) > 0;
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      return false;
    }
  }
  
  private void exitApplication() {
    try {
      // Exits only when the MUDKKA feature count is positive. The finally block makes
      // System.exit(0) run even when Platform.exit throws, and a LicenseException while reading
      // the count skips exiting altogether.
      if (licenseManager.getLicense().getFeatureCount(Feature.MUDKKA.name()) > 0) {
        try {
          Platform.exit();
        } catch (Throwable th) {
          com.solrirel.logging.ErrorReporter.report(th);
        } finally {
          System.exit(0);
        }
      }
    } catch (com.solrirel.licensing.services.LicenseException ex) {
    }
  }

  @Override
  public boolean isLicenseValid() {
    return licenseManager.getLicense().validate(0L, 0L);
  }

  @Override
  public String getLicenseValue(String name) {
    try {
      return licenseManager.getLicense().getValue(name, "", "");
    } catch (com.solrirel.licensing.services.LicenseException e) {
      // When the first read fails, a decrypted default is stored under the name and the value is
      // read again. If that read also fails, the exception's localized message is returned in
      // place of a value.
      licenseManager.getLicense().setValue(name, com.solrirel.common.text.StringCipher.decrypt(""));
      try {
        return licenseManager.getLicense().getValue(name, "", "");
      } catch (com.solrirel.licensing.services.LicenseException e2) {
        return e2.getLocalizedMessage();
      }
    }
  }

  @Override
  public final com.solrirel.api.server.ServerResponse persistLicense() {
    try {
      com.solrirel.licensing.License2 license = buildLicenseStatus();
      // Only a floating license refreshes its slot. Both branches report success, and only a
      // LicenseException gives a failed response with its message.
      if (license.isFloating()) {
        String licenseKey = license.getLicenseKey();
        licenseManager.getLicense().refreshSlot(licenseKey);
        return new com.solrirel.api.server.ServerResponse(true, null);
      }
      return new com.solrirel.api.server.ServerResponse(true, null);
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      return new com.solrirel.api.server.ServerResponse(false, ex.getMessage());
    }
  }

  private com.solrirel.licensing.License2 buildLicenseStatus() {
    Licenses.LicenseBuilder licenseBuilder = new Licenses.LicenseBuilder();
    try {
      // A configured key takes precedence over the key stored in the service.
      String licenseKey = com.solrirel.LicenseConfig.LICENSE_KEY.isSet()
        ? com.solrirel.LicenseConfig.LICENSE_KEY.getValue()
        : licenseManager.getLicense().getLicenseKey();
      licenseBuilder.setLicenseKey(licenseKey);

      if (licenseManager.getLicense().validate(0L, 0L)) {
        // Only a license that already validates is re-activated with the chosen key. If the key
        // does not take, applyLicenseKey throws, and the catch at the end turns that into an
        // invalid snapshot.
        if (licenseKey != null)
          applyLicenseKey(licenseKey);
      }

      // Read after the possible re-activation, so the status reflects the chosen key.
      com.solrirel.licensing.services.LicenseStatus validationStatus =
        com.solrirel.licensing.services.LicenseStatus.fromCode(licenseManager.getLicense().getStatusCode());
      licenseBuilder.setValid(validationStatus.isOk());
      if (!validationStatus.isOk()) {
        licenseBuilder.setStatusCode(validationStatus.getCode());
        // On this failure path the floating flag comes from the key's type, because license info
        // is not read here.
        boolean isFloatingLicense = com.solrirel.licensing.LicenseKeys.getLicenseType(licenseKey) == com.solrirel.licensing.LicenseKeys.LicenseType.SOLRIREL4_FLOATING;
        if (isFloatingLicense) {
          licenseBuilder.setFloating(true);
          // STATUS_M115 is reported per license type: for a floating key it means all slots are
          // occupied, and for any other key it means activation on another computer.
          if (validationStatus == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
            licenseBuilder.setMessage(Messages.LicenseDialog_all_slots_occupied);
            licenseBuilder.setAllSlotsOccupied(true);
          } else {
            licenseBuilder.setMessage(validationStatus.getMessage());
            licenseBuilder.setAllSlotsOccupied(false);
          }
        } else {
          licenseBuilder.setFloating(false);
          if (validationStatus == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
            licenseBuilder.setActivatedElsewhere(true);
            licenseBuilder.setMessage(Messages.LicenseDialog_activated_on_another_computer);
          } else {
            licenseBuilder.setMessage(validationStatus.getMessage());
          }
        }
      }

      // Details are copied only for a non-blank key with an OK status. Otherwise the snapshot
      // carries just the key, the validity and the message.
      if (StringUtils.isNotBlank(licenseKey) && validationStatus.isOk()) {
        licenseBuilder.setDetails(licenseManager.getLicense().getDetails());

        com.solrirel.licensing.services.LicenseInfo li = licenseManager.getLicense().getLicenseInfo();
        licenseBuilder.setLicenseInfo(li);

        licenseBuilder.setFloating(li.isFloating());

        licenseBuilder.setLicenseInfo(licenseManager.getLicense().getExtendedLicenseInfo());

        // With true, a failed read gives an empty Optional and leaves that field unset instead of
        // failing the snapshot.
        getOptionalInt(licenseManager.getLicense()::getExpiryEpochSecond, true)
            .map(this::toEpochExpiry)
            .ifPresent(licenseBuilder::setExpiryDate);

        getOptionalString(licenseManager.getLicense()::getOrganization, true)
            .ifPresent(licenseBuilder::setOrganization);
        getOptionalString(licenseManager.getLicense()::getHostName, true)
            .ifPresent(licenseBuilder::setHostName);
        getOptionalInt(licenseManager.getLicense()::getSecondsUntilSlotExpiry, true)
            .map(this::toExpiryTime)
            .ifPresent(licenseBuilder::setSlotExpiryTime);
        getOptionalInt(licenseManager.getLicense()::getSecondsUntilRevalidation, true)
            .map(this::toExpiryTime)
            .ifPresent(licenseBuilder::setRevalidationTime);
        getOptionalInt(licenseManager.getLicense()::getSecondsUntilSessionExpiry, true)
            .map(this::toExpiryTime)
            .ifPresent(licenseBuilder::setSessionExpiryTime);

        // These reads pass false so an exception reaches the inner catch. If used slots succeeds
        // and total slots fails, the used count stays set and the counts are also marked
        // unavailable.
        try {
          getOptionalInt(licenseManager.getLicense()::getUsedSlots, false)
              .ifPresent(licenseBuilder::setUsedSlots);
          getOptionalInt(licenseManager.getLicense()::getTotalSlots, false)
              .ifPresent(licenseBuilder::setTotalSlots);
        } catch (com.solrirel.licensing.services.LicenseException e) {
            licenseBuilder.setSlotCountUnavailable(true);
        }

        // A null attribute sets no type. A blank one falls back to the translated default, and any
        // other value is trimmed.
        getOptionalString(() -> licenseManager.getLicense().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSE_TYPE.name()), true)
          .map(value -> StringUtils.isBlank(value) ? Messages.LicenseDialog_solrirel_license.translation() : value.trim())
          .ifPresent(licenseBuilder::setLicenseType);

        getOptionalString(() -> licenseManager.getLicense().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSEE.name()), true)
          .map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation() : value.trim())
          .ifPresent(licenseBuilder::setLicensee);
      }
      return licenseBuilder.build();
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      // Fields set before the exception, such as the key, stay in the builder. Error code -1094
      // marks the license as never activated.
      licenseBuilder.setValid(false);
      licenseBuilder.setNeverActivated(ex.getErrorCode().intValue() == -1094);
      licenseBuilder.setMessage(Messages.UNTRANSLATED(ex.getMessage()));
      return licenseBuilder.build();
    }
  }

  /**
   * LicenseException must be unchecked, since it is rethrown without a throws clause. With the
   * flag false it propagates to the caller.
   */
  private Optional<String> getOptionalString(Supplier<String> supplier, boolean swallowInvalidLicenseException) {
    try {
      return Optional.ofNullable(supplier.get());
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      if (swallowInvalidLicenseException) {
        return Optional.empty();
      }
      throw ex;
    }
  }

  private Optional<Integer> getOptionalInt(Supplier<Integer> supplier, boolean swallowInvalidLicenseException) {
    try {
      return Optional.ofNullable(supplier.get());
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      if (swallowInvalidLicenseException) {
        return Optional.empty();
      }
      throw ex;
    }
  }

  /**
   * Converts a relative count of seconds into local wall-clock time. For example, 90 gives now
   * plus 90 seconds, and a negative count gives a past time.
   */
  private LocalDateTime toExpiryTime(int seconds) {
    LocalDateTime now = LocalDateTime.now();
    return now.plusSeconds(seconds);
  }

  /**
   * Treats the value as UTC epoch seconds, and the result carries no zone.
   */
  private LocalDateTime toEpochExpiry(int epochSeconds) {
    return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
  }

  private void applyLicenseKey(String key) {
    // The assert only runs with assertions enabled. Without them, a null key reaches activate.
    assert key != null;
    licenseManager.getLicense().activate(key, "", "");
    // Confirms the service now reports the requested key. Otherwise it throws, and
    // syncLicenseState is skipped.
    if (!key.equals(licenseManager.getLicense().getLicenseKey())) {
      throw com.solrirel.licensing.services.LicenseException.withMessage(Messages.LicenseDialog_license_could_not_be_changed);
    }
    syncLicenseState();
  }

  // switches session synchronisation and usage reporting on
  private static boolean enabled = false;
  private void syncLicenseState() {
    // When the flag is off, no session work is done at all.
    if (!enabled) return;
    try {
      if (licenseManager.getLicense().validate(0L, 0L)) {
        String langCode = com.solrirel.app.AppContext.getInstance().getPreferences().getLanguage().getCode();
        // Falls back to "*" when no machine id can be found.
        String machineId = new com.solrirel.licensing.LicenseLookup().getMachineId().orElse("*");
        com.solrirel.licensing.services.LicenseRequest licenseRequest = com.solrirel.licensing.services.LicenseRequest.builder()
          .machineId(machineId)
          .language(langCode)
          .version("4.1.2.1")
          .build();
        // Disconnects before connecting, so the new session replaces the old one. Any exception
        // here is only reported and never reaches the caller.
        licenseManager.getSessionClient().disconnect(0);
        licenseManager.getSessionClient().connect(licenseRequest);
      }
    } catch (Exception e) {
      com.solrirel.logging.ErrorReporter.report(e);
    }
  }

  @Override
  public void releaseFloatingSlot() {
    try {
      String key = licenseManager.getLicense().getLicenseKey();
      if (StringUtils.isNotBlank(key)) {
        com.solrirel.licensing.services.LicenseInfo li = licenseManager.getLicense().getLicenseInfo();
        if (li != null && li.isFloating()) {
          com.solrirel.licensing.LicenseKeys.LicenseType lt = com.solrirel.licensing.LicenseKeys.getLicenseType(key);
          licenseManager.getLicense().getHostName();
          // The slot is refreshed only when the license info says floating and the key's type is
          // SOLRIREL4_FLOATING.
          if (lt == com.solrirel.licensing.LicenseKeys.LicenseType.SOLRIREL4_FLOATING) {
            licenseManager.getLicense().refreshSlot(key);
          }
        }
      }
    } catch (com.solrirel.licensing.services.LicenseException e) {
        com.solrirel.logging.ErrorReporter.warn(e);
    }
  }
  
  @Override
  public void replaceLicense(String newKey) {
    // The validation result is ignored. If applyLicenseKey throws, the listener is not called, so
    // it only gets a snapshot after a successful replacement.
    this.licenseManager.getLicense().validate(0L, 0L);
    applyLicenseKey(newKey);
    listener.accept(buildLicenseStatus());
  }
  
  @Override
  public void reportFeatureUsage(Feature feature) {
    if (!enabled) return;
    String sessionId = licenseManager.getContext().getSessionId();
    // A one-element array serves as an out-parameter that the session client can write, and the
    // same array is passed to the end call.
    long totalUsageIncrement[] = new long[]{0L};
    try {
      // A failed start is only warned about, and the end report is still attempted. A failed end
      // report is ignored.
      licenseManager.getSessionClient().reportUsageStart(sessionId, feature.name(), null, totalUsageIncrement);
    } catch (com.solrirel.licensing.services.LicenseException e) {
        com.solrirel.logging.ErrorReporter.warn(e);
    }
    try {
      licenseManager.getSessionClient().reportUsageEnd(sessionId, feature.name(), null, totalUsageIncrement);
    } catch (com.solrirel.licensing.services.LicenseException e) { }
  }
}
