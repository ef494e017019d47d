package com.solrirel.licensing;

import com.solrirel.api.server.ContactDetails;

import javafx.beans.property.BooleanProperty;

/**
 * The licence front-end ({@code ui.LicenseUiController}) as the facade
 * {@code math.matrix.LicenseManager} and the licence dialog reach it: the current licence and its
 * features, the licence dialog, and the user's activations and registrations.
 */
public interface LicenseListener {

	License2 getLicenseInformation();

	License2 loadLicenseInformation();

	boolean hasValidLicense();

	boolean isFeatureEnabled(Feature feature);

	BooleanProperty featureProperty(Feature feature);

	String getLicenseProperty(String key);

	void openLicenseDialog(License2 license);

	void reopenLicenseDialog();

	/** A licence key to apply. */
	void onLicenseKeyAccepted(String key);

	/** A floating licence server ({@code host:port}) to take the licence from. */
	void activateLicenseServer(String server);

	/** A trial code for the backend of the preference {@code licenseProvider}. */
	void activateTrial(String code);

	void onLicenseKeyRemoved(String key);

	void onLicenseRegistered(String key, String confirmationMessage) throws LicenseException;

	void onLicenseMessage(String message);

	void onLicenseStateChanged();

	void onLicenseWarning();

	void onLicenseLost();

	void onLicenseExpired();

	void onFeatureChanged(Feature feature);

	void retrySignup(ContactDetails details);

	void retrySignupConfirmation(String email);

	void retryConfirmation(String email);

	void retryRequestRegistration(ContactDetails details);

	void retryRequestLicenseReset();

	void exitApplication();
}
