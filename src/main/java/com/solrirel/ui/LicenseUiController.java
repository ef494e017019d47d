/*
 * Drives the licensing UI. It picks the active license backend (a LicenseGate from
 * LicenseManager), feeds it keys, trial codes and server settings, and calls the server through
 * serverClient for key migration, signup, registration, resets and usage upload. Each backend is
 * created with onLicenseUpdated as its callback, which stores the new License2, sets feature
 * properties and, on the JavaFX thread, refreshes the open LicenseDialog, shows a matching state
 * in it, or opens a new one. Server replies that carry a key re-enter through onLicenseKeyAccepted
 * and applyLicenseKey. licenseDialog starts null, so flows that call clearDialog first expect
 * openLicenseDialog to have run.
 */
package com.solrirel.ui;

import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.api.server.ConfirmLicenseResetJsonResponse;
import com.solrirel.api.server.ConfirmationJsonResponse;
import com.solrirel.api.server.ContactDetails;
import com.solrirel.api.server.KeyMigrationJsonResponse;
import com.solrirel.api.server.RequestLicenseResetJsonResponse;
import com.solrirel.api.server.ServerResponse;
import com.solrirel.api.server.SignupJsonResponse;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.text.LocalFileEncryptionUtil;
import com.solrirel.legacy.importer.LicenseAdapter;
import com.solrirel.legacy.importer.LicenseGate;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseException;
import com.solrirel.licensing.LicenseListener;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LocalProfessionalSupport;
import com.solrirel.licensing.services.LicenseServiceException;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.dialogs.license.LicenseDialog;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;

/**
 * Licensing front-end logic. Maintains a license dialog to allow the user to interact with the server-side authentication.
 */
public final class LicenseUiController implements LicenseListener {
  
  /**
   * Client for every server request in this class; its calls throw LicenseBackend, which the
   * request flows turn into a retry prompt and the usage upload swallows.
   */
  private DialogOwner serverClient = new DialogOwner();
  /**
   * Active license backend, null until a flow picks one; whenever it is replaced, the old one gets
   * refreshLicense() first.
   */
  private LicenseGate licenseState;
  /**
   * Per-feature properties that updateFeatureProperties rewrites whenever a license update
   * arrives.
   */
  private Map<Feature,BooleanProperty> featureProperties;
  /**
   * Last license delivered to onLicenseUpdated; seeded from LocalProfessionalSupport so
   * reopenLicenseDialog has something to show before any backend reports.
   */
  private License2 licenseInformation;
  private FeatureUsageTracker usageTracker = new FeatureUsageTracker();
  /**
   * Read inside onLicenseUpdated to choose between updating the current dialog and opening a new
   * one; both reads and writes happen on the JavaFX thread.
   */
  private boolean dialogOpen = false;
  /**
   * Replaced with a fresh dialog on every openLicenseDialog call.
   */
  private LicenseDialog licenseDialog;
  
  /**
   * Creates a new license handler
   */
  public LicenseUiController() {
    featureProperties = new HashMap<>();
    licenseInformation = LocalProfessionalSupport.information();
    // Runs last, so featureProperties and licenseInformation are already set when LicenseManager
    // receives this instance as its front end.
    LicenseManager.getInstance().setFrontEnd(this);
  }
  
  @Override
  public boolean isFeatureEnabled (Feature feature)
  {
    // Answers from LocalProfessionalSupport rather than from licenseInformation, so the result
    // does not depend on which backend last reported.
    return LocalProfessionalSupport.enabled (feature);
  }
  
  /**
   * Counts uses per feature and hands the counts to serverClient once more than an hour has passed
   * since the last flush.
   */
  private class FeatureUsageTracker {
    /**
     * Start of the current counting window; restarted after each upload attempt made from a jar.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * A ConcurrentHashMap of AtomicIntegers lets several threads record uses at once without
     * losing increments; computeIfAbsent creates each counter exactly once.
     */
    private Map<Feature, AtomicInteger> usageCounts = new ConcurrentHashMap<>();
    
    public void recordUse (Feature feature) {
      usageCounts.computeIfAbsent (feature, f -> new AtomicInteger())
                 .incrementAndGet();
      
      // upload usage counts every hour
      if (System.currentTimeMillis() - timestamp > 1000 * 60 * 60) {
        flushUsage();
      }
    }
    
    public void flushUsage() {
      // The URL of a resource resolved next to this class tells where the code was loaded from.
      URL resource = LicenseUiController.class.getResource(
              LicenseUiController.class.getSimpleName() + 
                      LocalFileEncryptionUtil.decryptOrExit(""));
      // only report usage when running from a packaged jar
      boolean inJar = resource != null && resource.toString().contains("!");
      if (inJar) {
        try {
          serverClient.uploadUsage(usageCounts);
        }
        catch (LicenseBackend ex) {
          // ignore upload failures
          return;
        }
        finally  {
          usageCounts.clear();
          timestamp = System.currentTimeMillis();
        }
      }
    } 
  }
  
  @Override
  public final void retrySignupConfirmation (String email)
  {
  }
  
  /**
   * Makes sure the ZENTITLE backend is active before applyLicenseKey sets a key. A current
   * LicenseAdapter is kept as is.
   */
  private void useLocalLicenseState ()
  {
    if (!(licenseState instanceof LicenseAdapter)) {
      if (licenseState != null) { licenseState.refreshLicense(); }
      // Passing onLicenseUpdated routes every license this backend reports through the one update
      // path.
      licenseState = LicenseManager.getInstance().useBackend(LicenseProvider.ZENTITLE, this::onLicenseUpdated);
    }
  }
  
  @Override
  public final void retryConfirmation (String email)
  {
  }
  
  @Override
  public final void onLicenseMessage (String message)
  {
  }
  
  @Override
  public final void retryRequestLicenseReset()
  {
  }
  
  @Override
  public final void retryRequestRegistration(ContactDetails details)
  {
  }
  
  @Override
  public final void retrySignup (ContactDetails details)
  {
  }
  
  @Override
  public final void onLicenseStateChanged ()
  {
  }
  
  @Override
  public final License2 loadLicenseInformation ()
  {
    // Read fresh from LocalProfessionalSupport on every call, as getLicenseInformation below also
    // does.
    return LocalProfessionalSupport.information();
  }
  
  @Override
  public boolean hasValidLicense()
  {
    return false;
  }
  
  @Override
  public void onLicenseRegistered(String key, String confirmationMessage) throws LicenseException {
  }
  
  @Override
  public String getLicenseProperty(String key) {
    return "";
  }
  
  /**
   * Returns a property that determines if a feature is enabled.
   *
   * @param feature the feature to check
   * @return the property holding whether the feature is enabled
   */
  @Override
  public final BooleanProperty featureProperty (Feature feature)
  {
    // The property comes from LocalProfessionalSupport, not from featureProperties.
    return LocalProfessionalSupport.property (feature);
  }
  
  @Override
  public void onLicenseWarning() {
  }
  
  @Override
  public void onLicenseLost() {
  }
  
  @Override
  public void onLicenseExpired() {
  }
  
  @Override
  public void exitApplication() {
    Platform.exit();
    // Platform.exit only ends the JavaFX runtime; System.exit(0) then ends the JVM even if other
    // non-daemon threads are still running.
    System.exit(0);
  }
  
  @Override
  public void onFeatureChanged(Feature feature) {
  }
  
  @Override
  public void onLicenseKeyAccepted(String key) {
    // Typed keys, retry callbacks and server replies that carry a key all reach applyLicenseKey
    // through here.
    applyLicenseKey(key);
  }
  
  @Override
  public void activateLicenseServer(String server) {
    // The string is saved as the license server preference, not used as a key.
    switchToLicenseServer(server);
  }
  
  /**
   * The trial code goes to the backend of the preference; the no-licence backend takes none.
   */
  @Override
  public void activateTrial(String code) {
    licenseDialog.clearDialog();
    // A backend is created only when none is active; an existing backend of any provider receives
    // the code as it is.
    if (licenseState == null) {
      licenseState = LicenseManager.getInstance().useBackend(
              AppContext.getInstance().getPreferences().getLicenseProvider(), this::onLicenseUpdated);
    }
    try {
      licenseState.setLicenseKey(code);
    } catch (LicenseServiceException ex) {
      // A service error's own message is shown untranslated, while an IllegalArgumentException is
      // read as a malformed code and gets the generic invalid-key text.
      licenseDialog.showError (Messages.UNTRANSLATED (ex.getMessage()));
    } catch (IllegalArgumentException ex) {
      licenseDialog.showError (Messages.LicenseDialog_invalid_license_key);
    }
  }
  
  @Override
  public void onLicenseKeyRemoved(String key) {
  }
  
  @Override
  public License2 getLicenseInformation() {
    return LocalProfessionalSupport.information ();
  }
  
  private void onLicenseUpdated (License2 nq) {
    assert nq != null;
    // Publishes the license to LicenseManager and keeps a copy for reopenLicenseDialog.
    LicenseManager.getInstance().setLicense(nq);
    this.licenseInformation = nq;
    
    // Features are enabled only for a valid license; any other license forces every tracked
    // property to false.
    updateFeatureProperties (nq != null && nq.isValid());

    // The UI reaction is posted with runLater, so it runs on the JavaFX thread whatever thread the
    // backend reports on.
    Platform.runLater (() -> {
      if (nq != null && nq.isValid()) {
        if (dialogOpen) {
          licenseDialog.refreshDialog();
        }
      } else {
        if (!dialogOpen) {
          openLicenseDialog (nq);
        } else {
          // For an invalid license with the dialog open, the checks run in this order: blocked,
          // expired, then email-related states, then no license. Example: not blocked, not
          // expired, email set, confirm flag set → showEmailConfirm with that email and the
          // license message.
          if (nq.isBlocked()) {
            licenseDialog.showNoLicense();
          } else if (nq.isExpired()) {
            licenseDialog.showExpired();
          } else if (nq.getEmail() != null) {
            if (nq.isConfirmEmail()) {
              licenseDialog.showEmailConfirm (nq.getEmail(), nq.getMessage());
            } else if (nq.isSeatRequired()) {
              licenseDialog.showSeatRequired();
            } else {
              licenseDialog.showError (nq.getEmail());
            }
            
          } else {
            licenseDialog.showNoLicense();
          }
        }
      }
    });
  }
  
  private void updateFeatureProperties (boolean valid) {
    // The property writes are posted to the JavaFX thread, so their listeners run there too.
    Platform.runLater (() -> {
      if (valid) {
        featureProperties.forEach ((f, b) -> b.set(isFeatureEnabled(f)));
      } else {
        featureProperties.forEach ((f, b) -> b.set(false));
      }
    });
  }
  
  private void runInBackground (Runnable r) {
    new Thread (r).start();
  }
  
  @Override
  public void reopenLicenseDialog() {
    // Shows the last license received through onLicenseUpdated, not a freshly loaded one.
    openLicenseDialog (licenseInformation);
  }
  
  /**
   * Display the license dialog.
   */
  @Override
  public void openLicenseDialog (License2 nq) {
    Platform.runLater (() -> {
      // dialogOpen is true only while showLicense runs, which is the window in which
      // onLicenseUpdated updates this dialog instead of opening another.
      dialogOpen = true;
      licenseDialog = new LicenseDialog();
      licenseDialog.showLicense (nq);
      dialogOpen = false;
      // Once showLicense returns, a license that is still invalid ends the application.
      if (!getLicenseInformation().isValid()) {
        exitApplication();
      }
    });
  }
  
  private void switchToLicenseServer(String licenseKey) {
    licenseDialog.clearDialog();
    // The L4J provider and server are saved to preferences before the backend is swapped.
    AppContext.getInstance().updatePreferences((t) -> {
      t.setLicenseProvider(LicenseProvider.L4J);
      t.setLicenseServer(licenseKey);
    });
    
    if (licenseState != null) { licenseState.refreshLicense(); }
    licenseState = LicenseManager.getInstance().useBackend(LicenseProvider.L4J, this::onLicenseUpdated);
    // The result of this call reaches the dialog through onLicenseUpdated, not through a return
    // value.
    licenseState.setLicenseKey("");
  }
  
  private void applyLicenseKey (String licenseKey) {
    licenseDialog.clearDialog();
    useLocalLicenseState();
    
    AppContext.getInstance().updatePreferences((t) -> {
              t.setLicenseProvider(LicenseProvider.ZENTITLE);
            });
    
    
    // Routes the key by type: null means unrecognised, version 3 trial keys are refused, version 3
    // seat and floating keys are first exchanged on the server for a new key, and version 4 keys
    // go straight to the backend.
    LicenseTypes.LicenseType lt = LicenseTypes.typeOf (licenseKey);
    if (lt == null) {
      licenseDialog.showError (Messages.LicenseDialog_license_key_not_valid);
    } else {
      switch (lt) {
        case SOLRIREL3_TRIAL:
          licenseDialog.showError (Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff);
          break;
        case SOLRIREL3_SEAT:
        case SOLRIREL3_FLOATING:
          try {
            KeyMigrationJsonResponse response = serverClient.migrateKey(licenseKey);
            if (response.isOk ()) {
              try {
                licenseState.setLicenseKey(response.getLicenseKey());
                // Runs only when setLicenseKey threw nothing.
                updateFeatureProperties(true);
              } catch (LicenseServiceException ex) {
                if (ex.isRetryable()) {
                  // Retry re-runs onLicenseKeyAccepted with the original version 3 key, so the
                  // migration request is sent again too.
                  licenseDialog.showRetry ("" + ex.getCode(), () -> onLicenseKeyAccepted (licenseKey));
                } else {
                  ErrorReporter.report (ex);
                  licenseDialog.showError (Messages.UNTRANSLATED (ex.getMessage()));
                }
              }
            } else {
              // Example: a KEY_UNKNOWN problem shows the invalid-key message, while UNEXPECTED and
              // any unlisted problem both show the unknown-error text.
              switch (response.getProblem ()) {
                case KEY_EXPIRED:
                  licenseDialog.showExpired();
                  break;
                case MULTIKEY_MIGRATION_NOT_POSSIBLE:
                  licenseDialog.showMultikey();
                  break;
                case KEY_UNKNOWN:
                  licenseDialog.showError (Messages.LicenseDialog_invalid_license_key);
                  break;
                case UNEXPECTED:
                  licenseDialog.showError (Messages.LicenseDialog_unkown_error);
                  break;
                default:
                  licenseDialog.showError (Messages.LicenseDialog_unkown_error);
              }
            }
          } catch (LicenseBackend ex) {
            // LicenseBackend comes from serverClient; its display message is offered with a retry
            // of the same key.
            licenseDialog.showRetry (ex.getDisplayMessage(), () -> onLicenseKeyAccepted (licenseKey));
          }
          break;
        case SOLRIREL4_SEAT:
        case SOLRIREL4_FLOATING:
        case SOLRIREL4_OTHER:
          try {
            licenseState.setLicenseKey(licenseKey);

            updateFeatureProperties(true);
          } catch (LicenseServiceException ex) {
            if (ex.isRetryable()) {
              String sid = null;
              // sid is passed only for SOLRIREL4_SEAT keys that meet the startsWith check; for the
              // other types it stays null.
              if (lt == LicenseTypes.LicenseType.SOLRIREL4_SEAT && licenseKey.startsWith("")) {
                sid = licenseKey;
              }
              licenseDialog.showRetryKey ("" + ex.getCode(), () -> onLicenseKeyAccepted (licenseKey), sid);
            } else {
              // Non-retryable errors are reported unless their code is in IGNORED_CODES; the
              // message is shown either way.
              if (!LicenseServiceException.IGNORED_CODES.contains(ex.getCode())) {
                ErrorReporter.report (ex);
              }
              licenseDialog.showError (Messages.UNTRANSLATED (ex.getMessage()));
            }
          }
          break;
        // Any other recognised type leaves the dialog cleared with no message.
        default:
          break;
      }
    }
  }
  
  private static void setLastExpiryNotification (long lastLicenseExpiresSoonNotification, SolriRelPreferences prefs) {
    prefs.setLastLicenseExpiresSoonNotification(lastLicenseExpiresSoonNotification);
  }
  
    
  private void switchToNoLicense () {
    licenseDialog.clearDialog();
    
    // Old backend refreshed, NONE backend installed, then NONE saved to preferences.
    if (licenseState != null) { licenseState.refreshLicense(); }
    licenseState = LicenseManager.getInstance().useBackend(LicenseProvider.NONE, this::onLicenseUpdated);
    
    AppContext.getInstance().updatePreferences((t) -> {
                    t.setLicenseProvider(LicenseProvider.NONE);
    });
    
    onLicenseStateChanged();
  }
  
  
  private void deactivateLicense () {
    licenseDialog.clearDialog();
    // The backend is left only if the server session reply is ok; otherwise licenseState stays as
    // it is and the reply's message is shown. Unlike the switch methods, there is no null check
    // here, so a backend must already be active.
    ServerResponse response = licenseState.getServerSession();
    if (response.isOk ()) {
      licenseState.refreshLicense();
      licenseState = LicenseManager.getInstance().useBackend(LicenseProvider.NONE, this::onLicenseUpdated);
      
    AppContext.getInstance().updatePreferences((t) -> {
                      t.setLicenseProvider(LicenseProvider.NONE);
                    });
      
      onLicenseStateChanged();
    } else {
      licenseDialog.showFailure (response.getMessage());
    }
  }
  
  
  private void stopLicenseState () {
    licenseDialog.clearDialog();
    
    // The same backend stays active; it is refreshed and then told acquireLicense(false).
    licenseState.refreshLicense();
    licenseState.acquireLicense(false);
  }
  
  private void requestSignup (ContactDetails details) {
    try {
      licenseDialog.clearDialog();
      // Sends the contact details together with the machine id.
      SignupJsonResponse response = serverClient.signup(details, 
          LicenseManager.getInstance().getMachineId ());
      if (response.isOk ()) {
        // A key in the reply is applied at once through onLicenseKeyAccepted; a reply without one
        // shows showMessage(null).
        if (response.getLicenseKey () != null) {
          onLicenseKeyAccepted (response.getLicenseKey());
        } else {
          licenseDialog.showMessage (null);
        }
      } else {
        licenseDialog.showError (Messages.UNTRANSLATED (response.getMessage()));
      }
    } catch (LicenseBackend ex) {
      // The retry re-runs signup through retrySignup with the same details.
      licenseDialog.showRetry (ex.getDisplayMessage(), () -> retrySignup (details));
    }
  }
  
  private void requestRegistration(ContactDetails details) {
    try {
      licenseDialog.clearDialog();
      // Same shape as requestSignup but uses the register call and showInfo when no key comes
      // back.
      SignupJsonResponse response = serverClient.register(details,
          LicenseManager.getInstance().getMachineId ());
      if (response.isOk ()) {
        if (response.getLicenseKey () != null) {
          onLicenseKeyAccepted (response.getLicenseKey());
        } else {
          licenseDialog.showInfo (null);
        }
      } else {
        licenseDialog.showError (Messages.UNTRANSLATED (response.getMessage()));
      }
    } catch (LicenseBackend ex) {
      licenseDialog.showRetry (ex.getDisplayMessage(), () -> retryRequestRegistration (details));
    }
  }
  
  private void requestLicenseReset() {
    try {
      licenseDialog.clearDialog();
      License2 lic = getLicenseInformation();
      // Uses the key of the current license plus the machine id. Three outcomes: reset done → the
      // returned key is applied; confirmation needed → the email confirmation view opens;
      // otherwise the server message is shown as an error.
      RequestLicenseResetJsonResponse response = serverClient.requestReset (lic.getKey(), 
              LicenseManager.getInstance().getMachineId());
      if (response.isResetDone()) {
        onLicenseKeyAccepted (response.getLicenseKey());
      } else if (response.isConfirmReset()) {
        licenseDialog.showEmailConfirm (response.getEmail(), null);
      } else {
        licenseDialog.showError (Messages.UNTRANSLATED (response.getMessage()));
      }
    } catch (LicenseBackend ex) {
      licenseDialog.showRetry (ex.getDisplayMessage(), this::retryRequestLicenseReset);
    }
  }
  
  private void confirmLicenseReset (String confirmationKey) {
    try {
      licenseDialog.clearDialog();
      License2 lic = getLicenseInformation();
      // Sends the confirmation code together with the current license key and the machine id.
      ConfirmLicenseResetJsonResponse response = serverClient.confirmReset (lic.getKey(), 
              confirmationKey, LicenseManager.getInstance().getMachineId());
      if (response.isOk()) {
        onLicenseKeyAccepted (response.getLicenseKey());
      } else {
        // On failure the user stays on the email confirmation view, now with the server's message,
        // so another code can be entered.
        licenseDialog.showEmailConfirm (response.getEmail(), Messages.UNTRANSLATED (response.getMessage()));
      }
    } catch (LicenseBackend ex) {
      licenseDialog.showRetry (ex.getDisplayMessage(), () -> retryConfirmation (confirmationKey));
    }
  }
  
  private void confirmRegistration (String confirmationKey) {
    try {
      licenseDialog.clearDialog();
      // Confirms the email with the code and machine id; a successful reply's key goes through
      // onLicenseKeyAccepted.
      ConfirmationJsonResponse response = serverClient.confirmEmail (confirmationKey, 
              LicenseManager.getInstance().getMachineId());
      if (response.isOk()) {
        onLicenseKeyAccepted (response.getLicenseKey());
      } else {
        licenseDialog.showMessage (Messages.UNTRANSLATED (response.getMessage()));
      }
    } catch (LicenseBackend ex) {
      licenseDialog.showRetry (ex.getDisplayMessage(), () -> retryConfirmation (confirmationKey));
    }
  }
  
  private void confirmSignup (String confirmationKey) {
    try {
      licenseDialog.clearDialog();
      // Like confirmRegistration but uses the signup confirmation call, shows failures with
      // showInfo, and retries through retrySignupConfirmation.
      ConfirmationJsonResponse response = serverClient.confirmSignupEmail (confirmationKey, 
              LicenseManager.getInstance().getMachineId());
      if (response.isOk()) {
        onLicenseKeyAccepted (response.getLicenseKey());
      } else {
        licenseDialog.showInfo (Messages.UNTRANSLATED (response.getMessage()));
      }
    } catch (LicenseBackend ex) {
      licenseDialog.showRetry (ex.getDisplayMessage(), () -> retrySignupConfirmation (confirmationKey));
    }
  }
  
}
