/*
 * Connects the settings layer to the license manager's license API. It builds a License2 snapshot
 * from the service's key, status, data and countdown values, hands that snapshot to a listener,
 * and passes value reads and writes, activation, key changes and floating-license refreshes
 * through to the API. Most service failures come back as values: a false result, an invalid
 * snapshot, a failed OperationResult or a logged warning. Usage reporting and feature tracking
 * both check the static enabled flag, which starts false.
 */
package com.solrirel.api.report;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.OperationResult;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.security.CryptoUtils;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LicenseTypes.LicenseType;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseInfo;
import com.solrirel.licensing.services.LicenseManager;
import com.solrirel.licensing.services.LicenseRequest;
import com.solrirel.licensing.services.LicenseServiceException;
import com.solrirel.licensing.services.LicenseStatus;
import com.solrirel.logging.ErrorReporter;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseHandler implements HumanReadableSettingsProvider {

  /**
   * Gate for sendUsageReport and recordFeatureUse; while it is false, both return before touching
   * the usage API.
   */
  private static boolean enabled = false;

  /**
   * The license and usage APIs are fetched from this manager again on every call rather than kept
   * in fields.
   */
  private LicenseManager licenseService = LicenseManager.getInstance();
  /**
   * Receives the snapshots built by checkLicense and updateLicenseKey.
   */
  private Consumer<License2> listener;

  public LicenseHandler(Consumer<License2> listener) {
    this.listener = listener;
  }

  @Override
  public License2 checkLicense(boolean force) {
    final License2 license = buildLicenseState();
    // The listener hears every non-forced check, but a forced check only when activation is
    // required; e.g. force=true with an active license returns the state without notifying.
    if (license.requiresActivation()
        || !force) {
      listener.accept(license);
    }

    return license;
  }

  @Override
  public void writeValue(String licensePropertyName, String value) throws LicenseException {
    try {
      // Only the message is carried into the LicenseException, so the cause and error code are not
      // kept.
      licenseService.getLicenseApi().setValue(licensePropertyName, value);
    } catch (LicenseServiceException e) {
      throw new LicenseException(e.getMessage());
    }

  }

  @Override
  public final boolean hasFeature(Feature feature) {
    return isFeatureActive(feature);
  }

  private boolean isFeatureActive(Feature feature) {
    try {
      // With fewer than 10 seconds left before validation, including a zero or negative countdown,
      // the current key is set again before the level is read.
      if (licenseService.getLicenseApi().getSecondsUntilValidation()< 10) {
        // check license
        final String licenseKey = licenseService.getLicenseApi().getLicenseKey();
        licenseService.getLicenseApi().setLicenseKey(licenseKey, "", "");
      }

      // Any positive level counts as having the feature; level 0 or a service failure gives false.
      return licenseService.getLicenseApi().getFeatureLevel(feature.name()) > 0;
    } catch (LicenseServiceException e) {
      return false;
    }
  }

  /**
   * Ends the application when the MUDKKA feature level is positive. Platform.exit is tried first,
   * any throwable from it is logged, and System.exit(0) runs in finally either way; a service
   * failure leaves the application running.
   */
  @SuppressWarnings("unused")
  private void exitIfBlocked() {
    try {
      // terminate the application when the blocking feature is licensed
      if (licenseService.getLicenseApi().getFeatureLevel(Feature.MUDKKA.name()) > 0) {
         //break out of JavaFX
          try
          {
              Platform.exit();
          } catch (Throwable t) {
              ErrorReporter.logError(t);
          } finally {
              //break out of JVM
              System.exit(0);
          }
      }
    } catch (LicenseServiceException e) {
      //ignore
    }
  }

  @Override
  public boolean checkStatus() {
    // Both arguments are 0 here, as at every checkStatus call in this class.
    return licenseService.getLicenseApi().checkStatus(0L, 0L);
  }

  @Override
  public String readValue(String licensePropertyName) {
    try {
      return licenseService.getLicenseApi().getValue(licensePropertyName, "", "");
    } catch (LicenseServiceException e) {
      // store a default value and read again
      licenseService.getLicenseApi().setValue(licensePropertyName, CryptoUtils.decryptOrExit(""));
      try {
        return licenseService.getLicenseApi().getValue(licensePropertyName, "", "");
      } catch (LicenseServiceException e1) {
        return e1.getLocalizedMessage();
      }
    }
  }

  @Override
  public final OperationResult activateLicense() {
    try {
      final License2 license = buildLicenseState();
      // Activation is attempted only when the built state asks for it; both paths report success,
      // and only a service exception gives a failed result with its message.
      if (license.requiresActivation()) {
        final String licenseKey = license.getLicenseKey();

        licenseService.getLicenseApi().activate(licenseKey);
        return new OperationResult(true, null);
      }

      return new OperationResult(true, null);
    } catch (LicenseServiceException e) {
      return new OperationResult(false, e.getMessage());
    }
  }

  private License2 buildLicenseState() {
    final License2.Builder license = new License2.Builder();
    try {

      // A configured LICENSE_KEY takes precedence over the key held by the license API.
      final String licenseKey = LicenseConfig.LICENSE_KEY.isSet()
          ? LicenseConfig.LICENSE_KEY.getValue()
          : licenseService.getLicenseApi().getLicenseKey();

      license.licenseKey(licenseKey);

      // changeLicenseKey can throw here, which ends in the catch below with an invalid snapshot.
      if (licenseService.getLicenseApi().checkStatus(0l, 0l) && (licenseKey != null)) {
        changeLicenseKey(licenseKey);
      }

      LicenseStatus status = LicenseStatus.fromCode(licenseService.getLicenseApi().getStatusCode());
      license.valid(status.isOk());
      if (!status.isOk()) {
        license.statusCode(status.getCode());

        // M115 is read by key type: for a floating key it means all slots are occupied, otherwise
        // that the license is active on another computer.
        if (LicenseTypes.detectType(licenseKey) == LicenseType.SOLRIREL4_FLOATING) {
          license.floating(true);
          if (status == LicenseStatus.STATUS_M115) {
            license.message(Messages.LicenseDialog_all_slots_occupied);

            license.allSlotsOccupied(true);
          } else {
            license.message(status.getMessage());
            license.allSlotsOccupied(false);
          }
        } else {
          license.floating(false);

          if (status == LicenseStatus.STATUS_M115) {
            license.activatedElsewhere(true);
            license.message(Messages.LicenseDialog_activated_on_another_computer);
          } else {
            license.message(status.getMessage());
          }
        }

      }

      // Details are fetched only for a non-blank key with OK status; otherwise the snapshot holds
      // just the key, validity and status fields.
      if (StringUtils.isNotBlank(licenseKey) && status.isOk()) {
        license.licenseData(licenseService.getLicenseApi().getLicenseData());
        final LicenseInfo licenseInfo = licenseService.getLicenseApi().getLicenseInfo();
        license.licenseInfo(licenseInfo);

        license.floating(licenseInfo.isFloating());
        license.activationInfo(licenseService.getLicenseApi().getActivationInfo());

        // With ignore=true, a failing getter leaves its builder field unset; the expiration value
        // is taken as epoch seconds in UTC.
        fetchOptionalInt(licenseService.getLicenseApi()::getExpirationEpoch,
          true
        )
          .map(this::epochToDateTime)
          .ifPresent(license::expirationDate);

        fetchOptionalString(licenseService.getLicenseApi()::getLicenseName,
          true
        )
          .ifPresent(license::licenseName);
        fetchOptionalString(licenseService.getLicenseApi()::fetchServerInfo,
          true
        )
          .ifPresent(license::serverInfo);

        // Countdowns become absolute local times, e.g. 3600 seconds remaining at 10:00 gives an
        // expiry time of 11:00.
        fetchOptionalInt(licenseService.getLicenseApi()::getSecondsUntilExpiry,
          true
        )
          .map(this::secondsFromNow)
          .ifPresent(license::expiryTime);
        fetchOptionalInt(licenseService.getLicenseApi()::getSecondsUntilValidation,
          true
        )
          .map(this::secondsFromNow)
          .ifPresent(license::validationTime);
        fetchOptionalInt(licenseService.getLicenseApi()::getSecondsUntilGraceEnd,
          true
        )
          .map(this::secondsFromNow)
          .ifPresent(license::graceTime);

        // ignore=false makes a failure in either slot call rethrow into this catch and set
        // slotInfoUnavailable; if only the used-slot call fails, the total already set stays.
        try {          
          fetchOptionalInt(licenseService.getLicenseApi()::getTotalSlots,
            false
          )
            .ifPresent(license::totalSlots);
          fetchOptionalInt(licenseService.getLicenseApi()::getUsedSlots,
            false
          )
            .ifPresent(license::usedSlots);
        } catch (LicenseServiceException e) {
          license.slotInfoUnavailable(true);
        }

        // Blank attribute values fall back to translated defaults and other values are trimmed; a
        // null value stays empty and leaves the field unset.
        fetchOptionalString(
          () -> licenseService.getLicenseApi()
            .getAttribute(LicenseAttribute.LICENSE_TYPE.name()
            ),
          true
        )
          .map(S ->
            StringUtils.isBlank(S)
              ? Messages.LicenseDialog_solrirel_license.translation()
              : S.trim()
          )
          .ifPresent(license::licenseType);

        fetchOptionalString(() -> licenseService.getLicenseApi()
          .getAttribute(LicenseAttribute.LICENSEE.name()),
          true
        )
          .map(S ->
            StringUtils.isBlank(S)
              ? Messages.common_you.translation()
              : S.trim()
          )
          .ifPresent(license::licensee);

      }

      return license.build();
    } catch (LicenseServiceException e) {
      license.valid(false);
      // Only service error code -1094 sets noConnection; every failure here marks the state
      // invalid and passes the raw message untranslated.
      license.noConnection(e.getErrorCode().intValue() == -1094);
      license.message(Messages.UNTRANSLATED(e.getMessage()));

      return license.build();
    }
  }

  /**
   * Wraps a getter's result in an Optional, with null becoming empty; a LicenseServiceException
   * gives empty when ignore is true and is rethrown otherwise, which requires it to be unchecked
   * because Supplier.get declares no exceptions.
   */
  private Optional<String> fetchOptionalString(Supplier<String> supplier, boolean ignore) {
    try {
      return Optional.ofNullable(supplier.get());
    } catch (LicenseServiceException e) {
      if (ignore) {
        return Optional.empty();
      }
      throw e;
    }
  }

  /**
   * Same contract as fetchOptionalString for integer getters; because null becomes empty, the
   * later map calls never unbox a null Integer.
   */
  private Optional<Integer> fetchOptionalInt(Supplier<Integer> supplier, boolean ignore) {
    try {
      return Optional.ofNullable(supplier.get());
    } catch (LicenseServiceException e) {
      if (ignore) {
        return Optional.empty();
      }
      throw e;
    }
  }

  /**
   * Uses the current time in the system default zone, whereas epochToDateTime reads epoch seconds
   * in UTC.
   */
  private LocalDateTime secondsFromNow(int secondsFromNow) {
    return LocalDateTime.now().plusSeconds(secondsFromNow);
  }

  /**
   * Converts at second precision in UTC, e.g. 0 gives midnight at the epoch start and 86400 gives
   * exactly one day later.
   */
  private LocalDateTime epochToDateTime(int epochSeconds) {
    return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
  }

  /**
   * Sets the key and reads it back; a mismatch throws, so the change counts as failed, and only a
   * confirmed change leads to sendUsageReport.
   */
  private void changeLicenseKey(String licenseKey) {
    assert licenseKey != null;
    licenseService.getLicenseApi().setLicenseKey(licenseKey, "", "");

    if (!licenseKey.equals(licenseService.getLicenseApi().getLicenseKey())) {
      throw LicenseServiceException.fromMessage(Messages.LicenseDialog_license_could_not_be_changed);
    }
    sendUsageReport();
  }

  /**
   * Sends a usage request right away (delay 0) when enabled and the status check passes; any
   * exception, including one from reading preferences, is only logged.
   */
  private void sendUsageReport() {
    if (!enabled) {
      return;
    }
    try {
      if (licenseService.getLicenseApi().checkStatus(0l, 0l)) {

        final String language = AppContext.getInstance().getPreferences().getLanguage().getCode();
        // a wildcard is sent when no product name is known
        final String productName = new LicenseLookup().findProductName().orElse("*");

        final LicenseRequest licenseRequest = LicenseRequest.builder()
            .product(productName)
            .language(language)
            .version("4.1.2.1")
            .build();
        // this will send the usage report
        licenseService.getUsageApi().setDelay(0);
        licenseService.getUsageApi().send(licenseRequest);
      }
    } catch (Exception e) {
      ErrorReporter.logError(e);
    }
  }

  @Override
  public void refreshFloatingLicense() {
    try {
      final String licenseKey = licenseService.getLicenseApi().getLicenseKey();
      // Nothing happens without a non-blank key and floating license info. Server info is fetched
      // for every floating license, but reactivation only happens for the SOLRIREL4_FLOATING key
      // type, and failures are logged as warnings.
      if (StringUtils.isNotBlank(licenseKey)) {
        final LicenseInfo licenseInfo = licenseService.getLicenseApi().getLicenseInfo();
        if (licenseInfo != null && licenseInfo.isFloating()) {
          final LicenseType licenseType = LicenseTypes.detectType(licenseKey);
          licenseService.getLicenseApi().fetchServerInfo();
          if (licenseType == LicenseType.SOLRIREL4_FLOATING) {
            licenseService.getLicenseApi().activate(licenseKey);
          }
        }
      }
    } catch (LicenseServiceException e) {
      ErrorReporter.logWarning(e);
    }
  }

  @Override
  public void updateLicenseKey(String key) {
    // The result of this status check is discarded; a failed key change propagates before the
    // listener call, so the listener only sees successful updates.
    licenseService.getLicenseApi().checkStatus(0l, 0l);
    changeLicenseKey(key);
    listener.accept(buildLicenseState());
  }

  @Override
  public void recordFeatureUse(Feature feature) {
    if (!enabled) {
      return;
    }
    // The same one-element array goes to both usage calls; a tracking failure is logged, a read
    // failure is dropped, and neither one stops the other.
    final String clientId = licenseService.getClientInfo().getClientId();
    long[] featuresUsed = new long[]{0l};
    try {
      licenseService.getUsageApi().trackFeature(clientId, feature.name(), null, featuresUsed);
    } catch (LicenseServiceException e) {
      ErrorReporter.logWarning(e);
    }
    try {
      licenseService.getUsageApi().readFeatureUsage(clientId, feature.name(), null, featuresUsed);
    } catch (LicenseServiceException e) {
      //ignore
    }
  }

}
