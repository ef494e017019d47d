/*
 * Adapts the licensing library's session singleton to the application's LicenseService interface.
 * Most methods delegate to licenseContext.session(). buildLicenseInfo collects the session's key,
 * status and attributes into a License2 snapshot, and it turns most library errors into flags and
 * messages instead of throwing. refreshLicense and updateLicenseKey push that snapshot to the
 * listener given at construction. Usage reporting and feature check-out run only while the static
 * enabled flag is true.
 */
package com.solrirel.common.i18n;

import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.LicenseConfig;
import com.solrirel.app.AppContext;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.api.server.ServerResponse;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

final class LicenseManager implements LicenseService {

  /**
   * Static gate shared by every instance: sendUsageReport and reportFeatureUsage return at once
   * while it is false, and nothing in this class sets it.
   */
  static private boolean enabled = false;
  
  /**
   * Fetched once from the library singleton in the constructor; every session and floating-service
   * call goes through it.
   */
  private com.solrirel.licensing.services.LicenseManager licenseContext;

  private Consumer<License2> listener;

  public LicenseManager(Consumer<License2> listener) {
  	licenseContext = com.solrirel.licensing.services.LicenseManager.getInstance();
  	this.listener = listener;
  }

  @Override
  public License2 refreshLicense(boolean invalidOnly) {
    // With invalidOnly true the listener hears only about valid licenses; with false it is always
    // notified. The snapshot is returned in both cases.
    final License2 license = buildLicenseInfo();
    if (license.isValid() || !invalidOnly) {
      listener.accept(license);
    }
    return license;
  }

  @Override
  public void storeValue(String name, String value) throws LicenseException {
    try {
      licenseContext.session().setValue(name, value);
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      // Only the message crosses into the application's exception type; the library exception's
      // code and cause are not kept.
      throw new LicenseException(ex.getMessage());
    }
  }

  @Override
  public final boolean isFeatureEnabled(Feature feature) {
      return checkFeature(feature);
  }

  /**
   * Returns true if successfully checked feature name and count exceeds zero.
   */
  private boolean checkFeature(Feature feature) {
    try {
    	if (licenseContext.session().getSlotCount() < 10) {
    		String key = licenseContext.session().getKey();
    		licenseContext.session().store(key, "", "");
    	}
      // A library exception from any of these session calls yields false, so callers cannot tell a
      // missing feature from a failed query.
      return licenseContext.session().getFeatureCount(feature.name()) > 0;
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      return false;
    }
  }

  private void exitIfRevoked() {
    try {
      // A nonzero MUDKKA count ends the process: the finally block calls System.exit(0) even if
      // Platform.exit throws. An error from the count lookup is swallowed and the method just
      // returns.
      boolean isRevoked = licenseContext.session().getFeatureCount(Feature.MUDKKA.name()) > 0;
      if (isRevoked) {
        try {
          Platform.exit();
        } catch (Throwable t) {
          ErrorReporter.logError(t);
        } finally {
          System.exit(0);
        }
      }
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      
    }
  }

  @Override
  public boolean isLicenseValid() {
    return licenseContext.session().isValid(0, 0);
  }

  @Override
  public String fetchLicenseValue(String name) {
    try {
      // If the first read fails, the value is set again from LocalFileEncryptionUtil.decryptOrExit
      // and read once more. If the retry also fails, the exception's localized message is returned
      // in place of the value.
      return licenseContext.session().getValue(name, "", "");
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      licenseContext.session().setValue(name, LocalFileEncryptionUtil.decryptOrExit(""));
      try {
        return licenseContext.session().getValue(name, "", "");
      } catch (com.solrirel.licensing.services.LicenseException retryEx) {
        return retryEx.getLocalizedMessage();
      }
    }
  }

  @Override
  public final ServerResponse activateLicense() {
    try {
      final License2 license = buildLicenseInfo();
      // Errors inside buildLicenseInfo never reach this catch, because it handles them itself;
      // only a failing claimFloatingSlot gives a failed response with the library message.
      if (license.isValid()) {
          final String key = license.getKey();
          licenseContext.session().claimFloatingSlot(key);
          return new ServerResponse(true, null);
      }
      return new ServerResponse(true, null);
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      return new ServerResponse(false, ex.getMessage());
    }
  }

  private License2 buildLicenseInfo() {
    LicenseSnapshot.LicenseStatusBuilder licenseInfo = new LicenseSnapshot.LicenseStatusBuilder();
    try {

        // A configured LICENSE_KEY wins over the key held by the session; the null check below
        // keeps applyLicenseKey's assertion from failing.
        final String key = LicenseConfig.LICENSE_KEY.hasValue() ? LicenseConfig.LICENSE_KEY.getValue() : licenseContext.session().getKey();
        licenseInfo.setKey(key);
        // The chosen key is stored again only while the session already validates, and that step
        // can also send a usage report.
        if (licenseContext.session().isValid(0, 0)) {
          if (key != null) {
              applyLicenseKey(key);
          }
        }
        final com.solrirel.licensing.services.LicenseStatus licenseStatus = com.solrirel.licensing.services.LicenseStatus.fromResult(licenseContext.session().getLicenseStatus());

        licenseInfo.setOk(licenseStatus.isOk());
        // For floating keys, STATUS_M115 is shown as all slots occupied; for other key types the
        // same status means activated on another computer. Any other failure uses the status's own
        // message.
        if (!licenseStatus.isOk()) {
          licenseInfo.setErrorCode(licenseStatus.getErrorCode());
          if (LicenseTypes.typeOf(key) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
            licenseInfo.setFloating(true);
            if (licenseStatus == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
              licenseInfo.setMessage(Messages.LicenseDialog_all_slots_occupied);
              licenseInfo.setSlotsOccupied(true);
            } else {
              licenseInfo.setMessage(licenseStatus.getMessage());
              licenseInfo.setSlotsOccupied(false);
            }
          } else {
            licenseInfo.setFloating(false);
            if (licenseStatus == com.solrirel.licensing.services.LicenseStatus.STATUS_M115) {
              licenseInfo.setActivatedElsewhere(true);
              licenseInfo.setMessage(Messages.LicenseDialog_activated_on_another_computer);
            } else {
              licenseInfo.setMessage(licenseStatus.getMessage());
            }
          }
        }

      // Details are read only for a non-blank key with an ok status. Getters wrapped with optional
      // true just leave their field unset when they throw.
      if (StringUtils.isNotBlank(key) && licenseStatus.isOk()) {
        licenseInfo.setMachineId(licenseContext.session().getMachineId());
        com.solrirel.licensing.services.LicenseInfo li = licenseContext.session().getLicenseInfo();
        licenseInfo.setLicenseInfo(li);
        licenseInfo.setFloating(li.isFloating());
        licenseInfo.setVersionInfo(licenseContext.session().getVersion());

        // The expiry value is read as absolute epoch seconds in UTC, while the next three are
        // offsets added to the current local time; for example, 3600 becomes one hour from now.
        safeGetInt(licenseContext.session()::getExpiryOffset, true).map(this::epochSecondsToDateTime).ifPresent(licenseInfo::setExpiry);
        safeGetString(licenseContext.session()::getOwner, true).ifPresent(licenseInfo::setOwner);
        safeGetString(licenseContext.session()::getProduct, true).ifPresent(licenseInfo::setProduct);
        safeGetInt(licenseContext.session()::getNextCheckOffset, true).map(this::secondsFromNow).ifPresent(licenseInfo::setMaintenanceEnd);
        safeGetInt(licenseContext.session()::getSlotCount, true).map(this::secondsFromNow).ifPresent(licenseInfo::setSeatsExpiry);
        safeGetInt(licenseContext.session()::getMaintenanceOffset, true).map(this::secondsFromNow).ifPresent(licenseInfo::setNextCheck);
        try {
	        // optional false lets these exceptions reach the catch here, which marks the snapshot
	        // revoked but keeps the fields already set.
	        safeGetInt(licenseContext.session()::getCustom1, false).ifPresent(licenseInfo::setCustom1);
	        safeGetInt(licenseContext.session()::getCustom2, false).ifPresent(licenseInfo::setCustom2);
        } catch (com.solrirel.licensing.services.LicenseException licenseException) {
			licenseInfo.setRevoked(true);
        }
        // Blank attribute values fall back to translated defaults; other values are trimmed.
        safeGetString(() -> licenseContext.session().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSE_TYPE.name()), true)
          .map(value -> StringUtils.isBlank(value) ? Messages.LicenseDialog_solrirel_license.translation() : value.trim())
          .ifPresent(licenseInfo::setLicenseType);
        safeGetString(() -> licenseContext.session().getAttribute(com.solrirel.licensing.services.LicenseAttribute.LICENSEE.name()), true)
          .map(value -> StringUtils.isBlank(value) ? Messages.common_you.translation() : value.trim())
          .ifPresent(licenseInfo::setLicensee);
      }
      
      return licenseInfo.build();
    } catch (com.solrirel.licensing.services.LicenseException ex) {
        // Fields set before the failure stay in the snapshot. The message is the raw exception
        // text, and only code -1094 marks the snapshot retryable.
        licenseInfo.setOk(false);
        licenseInfo.setRetryable(ex.getCode() == -1094);
        licenseInfo.setMessage(Messages.UNTRANSLATED(ex.getMessage()));
        return licenseInfo.build();
    }

  }

  /**
   * A null result becomes empty. A library exception becomes empty when optional is true and is
   * rethrown otherwise, which is how buildLicenseInfo detects custom-value failures.
   */
  private Optional<String> safeGetString(Supplier<String> rt, boolean optional) {
    try {
      return Optional.ofNullable(rt.get());
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      if (optional) {
        return Optional.empty();
      }
      throw ex;
    }
  }
  
  /**
   * Integer counterpart of safeGetString, with the same null and exception rules.
   */
  private Optional<Integer> safeGetInt(Supplier<Integer> rt, boolean optional) {
    try {
      return Optional.ofNullable(rt.get());
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      if (optional) {
        return Optional.empty();
      }
      throw ex;
    }
  }
  
  private LocalDateTime secondsFromNow(int secondsFromNow) {
    // Uses the system clock in the default zone, so results shift with the host's local time.
    return LocalDateTime.now().plusSeconds(secondsFromNow);
  }
  
  private LocalDateTime epochSecondsToDateTime(int epochSeconds) {
    return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
  }

  /**
   * @throws com.solrirel.licensing.services.LicenseException
   */
  private void applyLicenseKey(final String key) {
    // The key is stored, then read back; a mismatch throws a library exception with a translated
    // message, and no usage report is sent. The assertion is checked only when assertions are
    // enabled.
    assert key != null;
    licenseContext.session().store(key, "", "");
    if (!key.equals(licenseContext.session().getKey())) {
      throw com.solrirel.licensing.services.LicenseException.create(Messages.LicenseDialog_license_could_not_be_changed);
    }
    sendUsageReport();
  }

  private void sendUsageReport() {
    if (!enabled) {
      return;
    }
    try {
      if (licenseContext.session().isValid(0, 0)) {

        // The UI language code travels in the request's session field.
        final String lang = AppContext.getInstance().getLocale().getLanguage().getCode();

        // "*" stands in when no user is found.
        final String user = new LicenseLookup().findUser().orElse("*");
        com.solrirel.licensing.services.LicenseRequest lr = com.solrirel.licensing.services.LicenseRequest.builder()
                .withUser(user)
                .withSession(lang)
                .withVersion("4.1.2.1")
                .build();
        licenseContext.getFloatingService().setMaxSlots(0); 
        licenseContext.getFloatingService().submit(lr);
      }
    } catch (Exception ex) {
      ErrorReporter.logError(ex);
    }
  }

  @Override
  public void refreshFloatingLicense() {

    try {
      String key = licenseContext.session().getKey();
      // The slot is re-claimed only when the key is non-blank, the session's info is non-null and
      // floating, and the key's type is SOLRIREL4_FLOATING; library errors are logged, not thrown.
      if (StringUtils.isNotBlank(key)) {
        com.solrirel.licensing.services.LicenseInfo licenseInfo = licenseContext.session().getLicenseInfo();

        if (licenseInfo != null && licenseInfo.isFloating()) {
          LicenseTypes.LicenseType licenseType = LicenseTypes.typeOf(key);
          licenseContext.session().getProduct();
          if (licenseType == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
            licenseContext.session().claimFloatingSlot(key);
          }
        }
      }
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      ErrorReporter.logLicenseError(ex);
    }
  }

  @Override
  public void updateLicenseKey(String key) {
    // The result of this validity check is discarded. A failure in applyLicenseKey propagates to
    // the caller, and then the listener is not notified.
    licenseContext.session().isValid(0, 0);
    applyLicenseKey(key);
    listener.accept(buildLicenseInfo());
  }

  @Override
  public void reportFeatureUsage(Feature feature) {
    if (!enabled) {
      return;
    }
    String sessionId = licenseContext.getSessionStore().getSessionId();
    // The same one-element array goes to both checkOut and checkIn.
    long[] seatInfo = new long[1];
    seatInfo[0] = 0;
    try {
      // A failed check-out is logged, but check-in is still attempted, and any check-in error is
      // ignored.
      licenseContext.getFloatingService().checkOut(sessionId, feature.name(), null, seatInfo);
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      ErrorReporter.logLicenseError(ex);
    }
    try {
      licenseContext.getFloatingService().checkIn(sessionId, feature.name(), null, seatInfo);
    } catch (com.solrirel.licensing.services.LicenseException ex) {
      // ignore
    }
  }
  
}
