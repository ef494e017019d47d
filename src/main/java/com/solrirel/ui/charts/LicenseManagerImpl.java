package com.solrirel.ui.charts;

import com.solrirel.LicenseConfig;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseLookup;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.services.LicenseAttribute;
import com.solrirel.licensing.services.LicenseDetails;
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

final class LicenseManagerImpl implements Results {

  // Usage reporting and feature check-out are skipped while this is false.
  private static boolean enabled = false;
  private LicenseManager licenseService = LicenseManager.getInstance();
  private Consumer<License2> licenseListener;

  public LicenseManagerImpl(Consumer<License2> licenseListener) {
    this.licenseListener = licenseListener;
  }

  @Override
  public License2 refreshLicense(boolean notifyListeners) {
    License2 status = buildLicenseStatus();
    if (status.isActivated() || !notifyListeners) {
      licenseListener.accept(status);
    }
    return status;
  }

  @Override
  public void addLicense(String owner, String key) throws LicenseException {
    try {
      licenseService.store().addLicense(owner, key);
    } catch (LicenseServiceException e) {
      throw new LicenseException(e.getMessage());
    }
  }

  @Override
  public final boolean isFeatureAvailable(Feature feature) {
    return hasFeature(feature);
  }

  private boolean hasFeature(Feature feature) {
    try {
      if (licenseService.store().getRemainingSeconds() < 10) {
        String key = licenseService.store().getKey();
        licenseService.store().setKey(key, "", "");
      }
      return licenseService.store().countFeature(feature.name()) > 0;
    } catch (LicenseServiceException e1) {
      return false;
    }
  }

  private void exitIfMudKilled() {
    try {
      if (licenseService.store().countFeature(Feature.MUDKKA.name()) > 0) {
        try {
          Platform.exit();
        } catch (Throwable t) {
          ErrorReporter.report(t);
        } finally {
          System.exit(0);
        }
      }
    } catch (LicenseServiceException e) {
      // no exit when the feature cannot be queried
    }
  }

  @Override
  public boolean isLicensed() {
    return licenseService.store().checkState(0, 0);
  }

  @Override
  public String getValue(String key) {
    try {
      return licenseService.store().getValue(key, "", "");
    } catch (LicenseServiceException e2) {
      licenseService
          .store()
          .addLicense(key, LocalFileEncryptionUtil.decryptOrExit(""));
      try {
        return licenseService.store().getValue(key, "", "");
      } catch (LicenseServiceException e) {
        return e.getLocalizedMessage();
      }
    }
  }

  @Override
  public final ServerResponse syncWithServer() {
    try {
      License2 status = buildLicenseStatus();
      if (status.isActivated()) {
        String key = status.getKey();
        licenseService.store().keepAlive(key);
        return new ServerResponse(true, null);
      } else {
        return new ServerResponse(true, null);
      }
    } catch (LicenseServiceException e) {
      return new ServerResponse(false, e.getMessage());
    }
  }

  private License2 buildLicenseStatus() {
    ServerLicenseBackend.Builder builder =
        new ServerLicenseBackend.Builder();
    try {

      String key = LicenseConfig.LICENSE_KEY.isSet() ? LicenseConfig.LICENSE_KEY.get() : licenseService.store().getKey();
      builder.setKey(key);
      if (licenseService.store().checkState(0, 0)) {
        if (key != null) {
          applyLicenseKey(key);
        }
      }
      LicenseStatus status =
          LicenseStatus.fromResult(licenseService.store().getLicenseResult());
      builder.setOk(status.isOk());

      if (!status.isOk()) {
        builder.setDetail(status.getDetail());
        boolean floatingKey = LicenseTypes.typeOf(key) == LicenseTypes.LicenseType.SOLRIREL4_FLOATING;
        if (floatingKey) {
          builder.setFloating(true);
          if (status == LicenseStatus.STATUS_M115) {
            builder.setMessage(Messages.LicenseDialog_all_slots_occupied);
            builder.FIMIX(true);
          } else {
            builder.setMessage(status.getMessage());
            builder.FIMIX(false);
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

      if (StringUtils.isNotBlank(key) && status.isOk()) {
        builder.setSessionId(licenseService.store().getSessionId());
        LicenseDetails licenseDetails = licenseService.store().getLicenseDetails();
        builder.setLicenseDetails(licenseDetails);
        builder.setFloating(licenseDetails.isFloating());
        builder.setEdition(licenseService.store().getEdition());
        optionalInt(licenseService.store()::getExpiryEpoch, true)
            .map(this::epochSecondsToDateTime)
            .ifPresent(builder::setExpiry);
        optionalString(licenseService.store()::getCompany, true).ifPresent(builder::setCompany);
        optionalString(licenseService.store()::getOwner, true).ifPresent(builder::setOwner);
        optionalInt(licenseService.store()::getStartSeconds, true)
            .map(this::secondsFromNow)
            .ifPresent(builder::setStart);
        optionalInt(licenseService.store()::getRemainingSeconds, true)
            .map(this::secondsFromNow)
            .ifPresent(builder::setEnd);
        optionalInt(licenseService.store()::getGraceSeconds, true)
            .map(this::secondsFromNow)
            .ifPresent(builder::setGrace);
        try {
          optionalInt(licenseService.store()::getRenewalSeconds, false)
              .ifPresent(builder::setRenewal);
          optionalInt(licenseService.store()::getSupportSeconds, false)
              .ifPresent(builder::setSupport);
        } catch (LicenseServiceException e) {
          builder.setPartial(true);
        }

        optionalString(
                () ->
                    licenseService.store().getAttribute(LicenseAttribute.LICENSE_TYPE.name()),
                true)
            .map(
                it ->
                StringUtils.isBlank(it)
                        ? Messages.LicenseDialog_solrirel_license.translation()
                        : it.trim())
            .ifPresent(builder::setProductName);
        optionalString(
                () -> licenseService.store().getAttribute(LicenseAttribute.LICENSEE.name()), true)
            .map(it -> StringUtils.isBlank(it) ? Messages.common_you.translation() : it.trim())
            .ifPresent(builder::setLicensee);
      }
    } catch (LicenseServiceException e) {
      builder.setOk(false);
      builder.setCodeMismatch(e.getCode() == -1094);
      builder.setMessage(Messages.UNTRANSLATED(e.getMessage()));
    }
    return builder.build();
  }

  private Optional<String> optionalString(
      Supplier<String> callback, boolean ignoreLicenseExceptions) {
    try {
      return Optional.ofNullable(callback.get());
    } catch (LicenseServiceException le) {
      if (ignoreLicenseExceptions) {
        return Optional.empty();
      } else {
        throw le;
      }
    }
  }

  private Optional<Integer> optionalInt(
      Supplier<Integer> callback, boolean ignoreLicenseExceptions) {
    try {
      return Optional.ofNullable(callback.get());
    } catch (LicenseServiceException le) {
      if (ignoreLicenseExceptions) {
        return Optional.empty();
      } else {
        throw le;
      }
    }
  }

  private LocalDateTime secondsFromNow(int secondsFromNow) {
    return LocalDateTime.now().plusSeconds(secondsFromNow);
  }

  private LocalDateTime epochSecondsToDateTime(int epochSeconds) {
    return LocalDateTime.ofEpochSecond(epochSeconds, 0, ZoneOffset.UTC);
  }

  private void applyLicenseKey(String key) {
    assert key != null;
    licenseService.store().setKey(key, "", "");
    if (!key.equals(licenseService.store().getKey())) {
      throw LicenseServiceException.create(Messages.LicenseDialog_license_could_not_be_changed);
    }
    reportUsage();
  }

  private void reportUsage() {
    if (!enabled) return;
    try {
      if (licenseService.store().checkState(0, 0)) {
        String language = AppContext.getInstance().getLocale().getLanguage().getCode();
        String owner = new LicenseLookup().findOwner().orElse("*");
        LicenseRequest request =
            LicenseRequest.builder()
                .withOwner(owner)
                .withLocale(language)
                .withVersion("4.1.2.1")
                .build();
        licenseService.client().setMaxRetries(0);
        licenseService.client().submitRequest(request);
      }
    } catch (Exception e) {
      ErrorReporter.report(e);
    }
  }

  @Override
  public void refreshFloating() {
    try {
      String key = licenseService.store().getKey();
      if (StringUtils.isNotBlank(key)) {
        LicenseDetails details = licenseService.store().getLicenseDetails();
        if (details != null && details.isFloating()) {
          LicenseTypes.LicenseType type = LicenseTypes.typeOf(key);
          licenseService.store().getOwner();
          if (type == LicenseTypes.LicenseType.SOLRIREL4_FLOATING) {
            licenseService.store().keepAlive(key);
          }
        }
      }
    } catch (LicenseServiceException e) {
      ErrorReporter.warn(e);
    }
  }

  @Override
  public void setLicenseKey(String key) {
    licenseService.store().checkState(0, 0);
    applyLicenseKey(key);
    licenseListener.accept(buildLicenseStatus());
  }

  @Override
  public void checkOutFeature(Feature feature) {
    if(!enabled) return;

    final String sessionId = licenseService.sessions().nextSessionId();
    final long[] usage = new long[] {0};

    try {
      licenseService.client().checkOut(sessionId, feature.name(), null, usage);
    } catch (LicenseServiceException e1) {
      ErrorReporter.warn(e1);
    }

    try {
      licenseService.client().checkIn(sessionId, feature.name(), null, usage);
    } catch (LicenseServiceException e) {
    }
  }
}
