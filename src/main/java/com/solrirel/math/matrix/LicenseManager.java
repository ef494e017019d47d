package com.solrirel.math.matrix;

import com.solrirel.analysis.license.floating.FloatingLicenseHandler;
import com.solrirel.app.AppContext;
import com.solrirel.legacy.importer.LicenseAdapter;
import com.solrirel.legacy.importer.LicenseGate;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseListener;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.licensing.services.LicenseManagerClient;
import com.solrirel.ui.activation.DefaultLicenseProvider;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * The program's licence: the backend named by the preference {@code licenseProvider} and the
 * licence last published. A feature is granted while that licence is valid and either the licence
 * or its backend names the feature. Without a licence nothing is granted.
 */
public final class LicenseManager {

	private static LicenseManager instance;

	private LicenseGate backend;
	private LicenseListener frontEnd;
	private final Map<Feature, ReadOnlyBooleanWrapper> featureProperties = new EnumMap<>(Feature.class);
	private License2 license;

	LicenseManager() {
		backend = createBackend(AppContext.getInstance().getPreferences().getLicenseProvider(), this::setLicense);
		backend.acquireLicense(false);
	}

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * The backends report their licence here; so does the licence front-end once it has validated one.
	 * Called on the JavaFX thread while the program runs, since the feature properties follow.
	 */
	public synchronized void setLicense(License2 license) {
		this.license = license;
		featureProperties.forEach((feature, property) -> property.set(hasFeature(feature)));
	}

	/** The licence last published, or null before any. */
	public synchronized License2 getLicense() {
		return license;
	}

	public synchronized boolean hasFeature(Feature feature) {
		return license != null && license.isValid()
				&& (license.hasFeature(feature) || backend.hasFeature(feature));
	}

	public boolean isLicensed(Feature feature) {
		return hasFeature(feature);
	}

	public boolean isAvailable(Feature feature) {
		return hasFeature(feature);
	}

	/** Follows {@link #hasFeature} as licences are published. */
	public synchronized ReadOnlyBooleanProperty featureProperty(Feature feature) {
		return featureProperties.computeIfAbsent(feature, f -> new ReadOnlyBooleanWrapper(hasFeature(f)))
				.getReadOnlyProperty();
	}

	public ReadOnlyBooleanProperty licensedProperty(Feature feature) {
		return featureProperty(feature);
	}

	/** Records one use of a granted feature with the backend that granted it. */
	public void markUsed(Feature feature) {
		if (hasFeature(feature) && backend.hasFeature(feature)) {
			backend.consumeFeature(feature);
		}
	}

	public void enableFeature(Feature feature) {
		markUsed(feature);
	}

	public void markFeatureUsed(Feature feature) {
		markUsed(feature);
	}

	public void use(Feature feature) {
		markUsed(feature);
	}

	/**
	 * The licence front-end ({@code ui.LicenseUiController}): the licence dialog's activations go to
	 * it, and it publishes here what the backends report.
	 */
	public synchronized void setFrontEnd(LicenseListener frontEnd) {
		this.frontEnd = frontEnd;
	}

	/** From the licence dialog: the key goes to the front-end, which hands it to the key backend. */
	public void activateLicenseKey(String key) {
		if (frontEnd != null) {
			frontEnd.onLicenseKeyAccepted(key);
		}
	}

	/** From the licence dialog: the front-end switches to the floating backend with this server. */
	public void activateLicenseServer(String server) {
		if (frontEnd != null) {
			frontEnd.activateLicenseServer(server);
		}
	}

	/** From the licence dialog: the front-end hands the trial code to the backend of the preference. */
	public void activateTrial(String code) {
		if (frontEnd != null) {
			frontEnd.activateTrial(code);
		}
	}

	/**
	 * The front-end switches backends as the user activates a licence: the current one gives back
	 * what it holds, and the provider's backend replaces it and reports to the listener.
	 */
	public synchronized LicenseGate useBackend(LicenseProvider provider, Consumer<License2> listener) {
		backend.refreshLicense();
		backend = createBackend(provider, listener);
		return backend;
	}

	/** This computer as the licence engine identifies it. */
	public String getMachineId() {
		return LicenseManagerClient.getInstance().getMachineId();
	}

	/**
	 * ZENTITLE: the online key backend; L4J: the floating backend; NONE: the no-licence backend.
	 */
	private static LicenseGate createBackend(LicenseProvider provider, Consumer<License2> listener) {
		switch (provider) {
		case ZENTITLE:
			return new LicenseAdapter(listener);
		case L4J:
			return new FloatingLicenseHandler(listener);
		default:
			return new DefaultLicenseProvider(listener);
		}
	}
}
