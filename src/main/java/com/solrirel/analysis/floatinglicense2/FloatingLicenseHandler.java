/*
 * Validates a floating license with a license server and turns the outcome into a License2 result
 * that is passed to a consumer. Each validation first picks the server address, using the
 * configured override if there is one and the app settings otherwise. It then releases any license
 * still held and asks LicenseValidator for a new one. toLicenseResult checks the returned status,
 * product ID and version, a custom signature and a feature list, and builds a valid or error
 * result. enabledFeatures is shared state: every conversion rebuilds it and isFeatureEnabled reads
 * it.
 */
package com.solrirel.analysis.floatinglicense2;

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
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseManager;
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
 * Passes itself to the validator as the timer handler and also serves as the LicenseCallback.
 */
final class FloatingLicenseHandler extends FloatingLicenseCheckTimerHandler
    implements LicenseCallback {
  /**
   * The public key used by check license.
   */
  private String publicKey =
      "30820122300d06092a864886f70d01010105000382010f00303032301006" + "\n"
          + "072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0" + "\n" + "00435bcc110a7aff1a63d77529650798818cf2cee799391db85ac6bf302G" + "\n"
          + "82010a028201010094336221f436c02be9a42c4e3b33b5a8fa2ef210e5fb" + "\n" + "4ab51fb8e74a5eeea5351c3146bfaac2794407314db099add61ffe30b5c7" + "\n"
          + "0a3e52e9843783c43e6f5a85ee2a632f2569aea8b10e309a96ce5c51411f" + "\n" + "91bf2501e95b10e5fc6803RSA4204813SHA512withRSA3393d7af7d60c7d" + "\n"
          + "05e18e8196e44c8b9051920750939a8b114b51cbffb88217f415da2f20cf" + "\n" + "84b5e6796a84fd0548aa33df5bc0a8feca69d6c654cfba1ac5b39eb9e095" + "\n"
          + "fecee4c391f04eb27c6e5181b32748b614a7f373176e7af2c3f660f0ee10" + "\n" + "b6935655bdb6e633d5230bcb5e62065b9b2a5cf04e6878fe4976cdec1810" + "\n"
          + "53006cc34d6d23af0c9540dea684ce7f32a16c22eb5443153261e777bb7a" + "\n" + "b5fa7f8c7909f0203010001" + "\n";

  /**
   * Sent to the validator and compared with the product ID in the returned license text.
   */
  private static final String PRODUCT_ID = "SOLRIREL";

  /**
   * Only this version is requested from the server, though toLicenseResult also accepts license
   * texts marked 3.0 so it can report them separately.
   */
  private static final String PRODUCT_VERSION = "4.0";

  /**
   * Receives every error result, every non-quiet result and every result produced by run.
   */
  private Consumer<License2> resultConsumer;
  /**
   * Overwritten at the start of each validation, so settings changes apply on the next check.
   */
  private String licenseServer;

  /**
   * Filled only from the FEATURES value of a fully verified license; otherwise left empty.
   */
  private Set<Feature> enabledFeatures = new HashSet<>();

  public FloatingLicenseHandler(Consumer<License2> resultConsumer) {
    this.resultConsumer = resultConsumer;
  }

  /**
   * quiet hides only successful results from the consumer; errors are always reported.
   */
  @Override
  public License2 checkLicense(boolean quiet) {
    return validateAndNotify(quiet);
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public ServerResponse release() {
    releaseFloatingLicense();
    // Reports success whatever the release did.
    return new ServerResponse(true, null);
  }

  @Override
  public void refresh(String key) {
    // The key is ignored; this always validates again and always notifies the consumer.
    validateAndNotify(false);
  }

  private License2 validateAndNotify(boolean quiet) {
    // A configured override takes precedence over the server stored in the application settings.
    if (LicenseConfig.LICENSE_SERVER.isServerOverridden()) {
      this.licenseServer = LicenseConfig.LICENSE_SERVER.getServerOverride();
    } else {
      this.licenseServer = AppContext.getSettings().getLicenseSettings().getLicenseServer();
    }
    // Releases any license held from an earlier check before requesting a new one.
    releaseFloatingLicense();

    // Passes null as the product edition and this object as the timer handler.
    License validatedLicense = LicenseValidator.validateFloatingLicenseText(publicKey,
        PRODUCT_ID, null, PRODUCT_VERSION, licenseServer, this);
    License2 result = toLicenseResult(validatedLicense);

    // For example, quiet=true with a valid license sends nothing, while quiet=true with any error
    // still calls the consumer.
    if (result.hasError() || !quiet)
      resultConsumer.accept(result);
    return result;
  }

  @Override
  public void releaseLicense() {
    releaseFloatingLicense();
  }

  @Override
  public boolean isFeatureEnabled(Feature feature) {
    // Runs the restriction check on every query, so a license that enables a listed feature ends
    // the process at its first feature lookup.
    exitIfRestricted();
    return enabledFeatures.contains(feature);
  }



  /**
   * Terminates the application if any of the restricted features is enabled.
   */
  private void exitIfRestricted() {
    try {
      if (List.of(Feature.MUDKKA, Feature.LMADSD, Feature.DAKMM, Feature.KLUDS).stream()
          .anyMatch(enabledFeatures::contains)) {
        try {
          // Asks JavaFX to exit first; any error is reported, and the finally block still ends the
          // JVM with status 0.
          Platform.exit();
        } catch (Throwable e) {
          ErrorReporter.report(e);
        } finally {
          System.exit(0);
        }
      }
    } catch (LicenseManager.LicenseException exception ) {}
  }

  /**
   * Revoked features get no handling here.
   */
  @Override
  public void onFeatureRevoked(Feature feature) {
  }



  @Override
  public String fetchValue(String key) {
    // Key/value storage is not supported by floating licenses; both accessors throw.
    throw new UnsupportedLicenseOperation();
  }

  @Override
  public void setValue(String key, String value) throws LicenseException {
    throw new UnsupportedLicenseOperation();
  }

  private void releaseFloatingLicense() {
    // getLicense is inherited and returns null before any license is held, which makes this call
    // do nothing.
    License license = getLicense();
    if (license != null)
      license.releaseFloatingLicense();
  }

  public void run() {
    // Converts whatever license is held now; if none is held, the consumer gets the
    // server-not-set-up error and the feature set is cleared.
    this.resultConsumer.accept(toLicenseResult(getLicense()));
  }

  private License2 toLicenseResult(License validatedLicense) {
    // Cleared first, so every early error return below leaves no feature enabled.
    enabledFeatures.clear();
    if (validatedLicense == null) {
      return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    ValidationStatus validationStatus = validatedLicense.getValidationStatus();
    if (validationStatus != ValidationStatus.LICENSE_VALID) {

      // Marks the result as expired only for LICENSE_EXPIRED, and as temporary only for the
      // statuses that isTemporaryStatus accepts.
      return errorResult(messageFor(validationStatus),
          validationStatus == ValidationStatus.LICENSE_EXPIRED,
          isTemporaryStatus(validationStatus));
    }
    LicenseText licenseText = validatedLicense.getLicenseText();
    if (licenseText == null) {
      // The status here is LICENSE_VALID, so messageFor gives a null message and the error result
      // is marked temporary.
      return errorResult(messageFor(validationStatus), false, true);
    }
    String productID = licenseText.getLicenseValidProductID();
    String productVersion = licenseText.getLicenseValidProductVersion();
    // Only product SOLRIREL with version 3.0 or 4.0 is accepted here; 3.0 then gets its own
    // upgrade message.
    if (!PRODUCT_ID.equals(productID) || !Set.of("3.0", "4.0").contains(productVersion)) {
      return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }
    
    if ("3.0".equals(productVersion)) {
      return errorResult(Messages.LicenseDialog_license_server_needs_upgrade, false, false);
    }

    String userName = licenseText.getUserRegisteredTo();

    // The signature is checked over LicenseInfo bytes built from email, name, country, validity
    // period, quantity and hardware ID; a blank signature leaves sigValid false.
    String signatureValue = licenseText.getCustomSignedFeature("SIGNATURE");
    boolean sigValid = false;
    if (StringUtils.isNotBlank(signatureValue)) {
      byte[] licenseData =
          new LicenseInfo(licenseText.getUserEMail(), userName, licenseText.getUserCountry(),
              licenseText.getLicenseValidityPeriod(), licenseText.getLicenseQuantity(),
              licenseText.getLicenseHardwareID()).toBytes();

      sigValid = LicenseSignatureVerifier.verify(licenseData, signatureValue);
    }
    if (!sigValid) {
      return errorResult(Messages.LicenseDialog_license_server_not_set_up_correctly, false, false);
    }

    // FEATURES is a |-separated list; for example, "A|B|C" adds each name that Feature.fromString
    // resolves, and names it maps to null are skipped.
    String features = licenseText.getCustomSignedFeature("FEATURES");
    if (StringUtils.isNotBlank(features)) {
      Arrays.stream(features.split("\\|"))
          .map(Feature::fromString)
          .filter(Objects::nonNull)
          .forEach(enabledFeatures::add);
    }
    
    // The license ID is turned into a string by concatenation, and both expiry dates are converted
    // to local date-times in the system default zone.
    return new DialogOwner.Builder()
            .setFloating(true)
            .setTitle(Messages.LicenseDialog_floating_license.translation())      
            .setValid(true)
            .setLicenseId( "" + licenseText.getLicenseID())
            .setUserName(userName)
            .setExpireDate(LocalDateTime.ofInstant(licenseText.getLicenseExpireDate().toInstant(), ZoneId.systemDefault()))
        .setMaintenanceExpireDate(LocalDateTime.ofInstant(
            licenseText.getLicenseMaintenanceExpireDate().toInstant(), ZoneId.systemDefault()))    
            .build();
  }

  /**
   * Every error result is floating, invalid and carries the same title; only the message and the
   * two flags differ.
   */
  private License2 errorResult(ITranslationKey key, boolean expired, boolean temporary) {
    return new DialogOwner.Builder().setValid(false).setExpired(expired).setMessage(key)
        .setFloating(true).setTemporary(temporary)
        .setTitle(Messages.LicenseDialog_floating_license.translation()).build();
  }

  /**
   * Maps a validator status to a dialog message: LICENSE_VALID yields null, both expiry statuses
   * yield an untranslated message, and statuses not listed fall to the unknown-error key.
   */
  private ITranslationKey messageFor(ValidationStatus validationStatus) {
    switch (validationStatus) {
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
        return Messages.UNTRANSLATED("");
      case LICENSE_INVALID:
        return Messages.LicenseDialog_license_not_valid_yet;
      case LICENSE_MAINTENANCE_EXPIRED:
        return Messages.UNTRANSLATED("");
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
      default:
        return Messages.LicenseDialog_unkown_error;
    }

  }

  /**
   * Only the four use-limit and server-availability statuses count as temporary; all others,
   * including statuses not listed here (via default), return false.
   */
  private boolean isTemporaryStatus(ValidationStatus validationStatus) {
    switch (validationStatus) {
      case FLOATING_LICENSE_ALLOWED_USE_COUNT_REACHED:
      case FLOATING_LICENSE_ALLOWED_USE_TIME_REACHED:
      case FLOATING_LICENSE_NOT_AVAILABLE_ALL_IN_USE:
      case FLOATING_LICENSE_SERVER_NOT_AVAILABLE:
        return true;
      case LICENSE_VALID:
      case FLOATING_LICENSE_CLIENT_REJECTED:
      case FLOATING_LICENSE_NOT_FOUND:
      case INCORRECT_SYSTEM_TIME:
      case LICENSE_EXPIRED:
      case LICENSE_INVALID:
      case LICENSE_MAINTENANCE_EXPIRED:
      case MISMATCH_HARDWARE_ID:
      case MISMATCH_PRODUCT_EDITION:
      case MISMATCH_PRODUCT_ID:
      case MISMATCH_PRODUCT_VERSION:
      case VALIDATION_REJECTED_FEATURE_DISABLED:
      case VALIDATION_REJECTED_IP_BLOCK_RESTRICTION:
      default:
        return false;
    }
  }
}
