/*
 * Connects the application to a floating license server through License4j and turns each result
 * into a License2 that is passed to a listener. Each validate call first releases any license
 * already held, then validates again. The library result goes through toLicense2, which checks the
 * product, the version and a custom signature, and fills the shared features set. That set is
 * cleared at the start of every conversion, so a failed check leaves no features granted. The
 * handler is also passed to the validator as its timer handler, and the run callback sends the
 * current license to the same listener again.
 */
package com.solrirel.analysis.fimix.support.integrity;

import com.license4j.FloatingLicenseCheckTimerHandler;
import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;
import com.solrirel.LicenseConfig;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.check.LicenseCheckException;
import com.solrirel.licensing.support.LicenseInfo;
import com.solrirel.licensing.support.LicenseSignatureVerifier;
import com.solrirel.logging.ErrorReporter;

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

/**
 * Handles the floating (network) license check.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler implements LicenseHost {

  /**
   * Key data handed to License4j when validating the floating license.
   */
  private String licenseData = "30820122300d06092a864886f70d01010105019390411a06071835232486\n440l5701my6m36615KX877730NGD672etfvVFDMD429144l29792442575e8\n32377bfz982u8cih9j31t07123738306192gc4yik332502tz52ua5fc665Y\n05543v766698206375027493o041k68ge3j52y2z8m12e5i6iv4hz183l7ml\n2vu80ee5i69s3lxpy8900t5880elfif2072424705ep285qek44hnu38x5i2\n2b3c46d1930666d30u3b7s59tp1p847y7430gyg2t89z523i20bt8i43539k\n03yj5301k07k97h7hq1716GVD0854038MFS849rfdoEXE1031g4cg0w06i3q\n33j57o6366h69o8o0940653012679v8c284i47afuae71872t340ji8a87xo\n55a5l9391i94ce5896kl13qu5sq7l8ehbu42w2v855gqha2vn5d25if9w184\ntoqti8c469k85ya89c7l2674o84821v825t6e536509i8zt6n5a612l7bu10\nw3532150cio2g461e7478tyb4j87093x7q9q6ji80d5322zs4335iqju0875\n43379ff52o1i20sf4d9012aez930lk9e32k98y29pt0250518148q463zm5k\nn0ub9b1y9138x7517819450\n";

  /**
   * Passed to the validator, and checked again against the product ID stored in the returned
   * license text.
   */
  private static final String PRODUCT_ID = "SOLRIREL";

  /**
   * The version requested from the server; toLicense2 still accepts licenses issued for 3.0 or
   * 4.0.
   */
  private static final String PRODUCT_VERSION = "4.0";

  /** Receives the results of the license checks. */
  private Consumer<License2> listener;

  /**
   * Recomputed on every validate call, so a changed setting or configured override applies at the
   * next check.
   */
  private String licenseServer;

  /**
   * Filled only by a fully successful toLicense2 and cleared at the start of every conversion;
   * hasFeature reads it.
   */
  private Set<Feature> features = new HashSet<>();

  public FloatingLicenseHandler(Consumer<License2> listener) {
    this.listener = listener;
  }

  @Override
  public License2 acquireLicense(boolean firstTime) {
    // Delegates to validate, so this also releases any license already held before asking the
    // server again.
    return validate(firstTime);
  }

  @Override
  public boolean isFloating() {
    return true;
  }

  @Override
  public ServerResponse release() {
    releaseFloatingLicense();
    // Reports success whatever happened during the release, because releaseFloatingLicense does
    // nothing when no license is held.
    return new ServerResponse(true, null);
  }

  @Override
  public void onServerMessage(String msg) {
    // Passes firstTime as false so that the listener hears the outcome even when the license is
    // not granted.
    validate(false);
  }

  /** Performs the license check against the configured license server. */
  private License2 validate(boolean firstTime) {
    // A server set in LicenseConfig takes precedence over the user's application settings.
    if (LicenseConfig.LICENSE_SERVER.isServerConfigured()) {
      licenseServer = LicenseConfig.LICENSE_SERVER.getServerUrl();
    } else {
      licenseServer = AppContext.getInstance().getSettings().getLicenseServer();
    }
    // Gives back the slot held from the previous check before requesting a new one.
    releaseFloatingLicense();
    License2 nq = this.toLicense2(
        LicenseValidator.validateFloatingLicenseText(licenseData, PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this));
    // On the first attempt a refusal is only returned to the caller, not pushed to the listener;
    // every later result is pushed.
    if (nq.isGranted() || !firstTime) {
      listener.accept(nq);
    }
    return nq;
  }

  @Override
  public void onShutdown() {
    releaseFloatingLicense();
  }

  @Override
  public boolean hasFeature(Feature feature) {
    // The feature lookup always runs this check first, so a license carrying a blocked feature
    // ends the process at its first feature query.
    exitIfLocked();
    return features.contains(feature);
  }

  /** Terminates the application if the license grants any of the blocked features. */
  private void exitIfLocked() {
    try {
      // The process stops if at least one of these four features is in the set; System.exit runs
      // in finally even when Platform.exit throws.
      if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream().anyMatch(features::contains)) {
        try {
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.report(e);
        } finally {
          System.exit(0);
        }
      }
    } catch (LicenseCheckException he) {
      return;
    }
  }

  @Override
  public void onFeatureChecked(Feature feature) {
  }

  @Override
  public String getProperty(String propertyName) {
    // Floating licenses do not support properties, so both the getter and the setter throw.
    throw new UnsupportedLicenseOperation();
  }

  @Override
  public void setProperty(String property, String value) throws LicenseException {
    throw new UnsupportedLicenseOperation();
  }

  private void releaseFloatingLicense() {
    // getLicense comes from the library base class and may be null before the first validation.
    License license = getLicense();
    if (license != null) {
      license.releaseFloatingLicense();
    }
  }

  @Override
  public void run() {
    // Timer callback: converts whatever license the base class holds now and always notifies the
    // listener, including on failure.
    listener.accept(toLicense2(getLicense()));
  }

  private License2 toLicense2(License license) {
    // Cleared first, so every early return below leaves the handler with no features.
    features.clear();
    if (license == null) {
      return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    final var validationStatus = license.getValidationStatus();
    if (validationStatus != ValidationStatus.LICENSE_VALID) {
      // Only LICENSE_EXPIRED marks the result as blocked; a status such as server not available is
      // marked retryable.
      return buildResult(messageFor(validationStatus), validationStatus == ValidationStatus.LICENSE_EXPIRED, isRetryable(validationStatus));
    }
    final LicenseText licenseText = license.getLicenseText();
    if (licenseText == null) {
      // The status is valid here but there is no license text to inspect, so the result is marked
      // retryable.
      return buildResult(messageFor(validationStatus), false, true);
    }
    var licenseValidProductID = licenseText.getLicenseValidProductID();
    var licenseValidProductVersion = licenseText.getLicenseValidProductVersion();
    // Accepts only this product with version 3.0 or 4.0; anything else is reported as a server
    // misconfiguration.
    if (!PRODUCT_ID.equals(licenseValidProductID) || !Set.of("3.0", "4.0").contains(licenseValidProductVersion)) {
      return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    // A 3.0 license passes the check above but is turned down with an upgrade message.
    if ("3.0".equals(licenseValidProductVersion)) {
      return buildResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
    }
    //get some info from the license
    final String userRegisteredTo = licenseText.getUserRegisteredTo();
    // The signature must cover the e-mail, name, country, validity period, quantity and hardware
    // ID serialised by LicenseInfo; a blank value leaves signatureValid false.
    final String signedData = licenseText.getCustomSignedFeature("SIGNATURE");
    boolean signatureValid = false;
    if (StringUtils.isNotBlank(signedData)) {
      var expectedData = new LicenseInfo(licenseText.getUserEMail(), userRegisteredTo, licenseText.getUserCountry(), licenseText.getLicenseValidityPeriod(),
          licenseText.getLicenseQuantity(), licenseText.getLicenseHardwareID());
      signatureValid = LicenseSignatureVerifier.verifySignature(expectedData.toBytes(), signedData);
    }
    if (!signatureValid) {
      return buildResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    var featuresStr = licenseText.getCustomSignedFeature("FEATURES");
    // The regex needs the escaped pipe; for example "a|b" yields two names, and any name for which
    // Feature.fromName gives null is dropped.
    if (StringUtils.isNotBlank(featuresStr)) {
      Arrays.stream(featuresStr.split("\\|")) //
          .map(Feature::fromName) //
          .filter(Objects::nonNull) //
          .forEach(features::add);
    }
    // Expiry dates are converted from the license's Date values into local date-times using the
    // system default zone.
    return new LicenseResult.Builder() //
        .valid(true) //
        .title(Messages.LicenseDialog_floating_license.translation()) //
        .floating(true) //
        .licenseId("" + licenseText.getLicenseID()) //
        .userName(userRegisteredTo) //
        .expireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault())) //
        .maintenanceExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault())) //
        .build();
  }

  /**
   * Builds the failure result used by every rejection path, with valid and floating both false.
   */
  private License2 buildResult(ITranslationKey message, boolean expired, boolean retryable) {
    return new LicenseResult.Builder() //
        .floating(false) //
        .blocked(expired) //
        .message(message) //
        .valid(false) //
        .retryable(retryable) //
        .title(Messages.LicenseDialog_floating_license.translation()) //
        .build();
  }

  /**
   * Maps a library status to the message shown in the license dialog.
   */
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
      // Both expiry statuses get an empty untranslated message.
      return Messages.UNTRANSLATED("");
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
    // Any status not listed falls back to the unknown-error message.
    default:
      return Messages.LicenseDialog_unkown_error;
    }
  }

  /**
   * Only slot, time-limit and server-availability failures are retryable; all other statuses are
   * final.
   */
  private boolean isRetryable(ValidationStatus status) {
    switch (status) {
    case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
    case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
    case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
    case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
      return true;
    default:
      return false;
    }
  }

}
