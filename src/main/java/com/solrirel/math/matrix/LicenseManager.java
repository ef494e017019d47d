package com.solrirel.math.matrix;

import com.solrirel.analysis.license.floating.FloatingLicenseHandler;
import com.solrirel.app.AppContext;
import com.solrirel.legacy.importer.LicenseAdapter;
import com.solrirel.legacy.importer.LicenseGate;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.ui.activation.DefaultLicenseProvider;

import java.util.EnumMap;
import java.util.Map;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * The program's licence: the backend named by the preference {@code licenseProvider} and the
 * licence last published. A feature is granted while that licence is valid and either the licence
 * or its backend names the feature. Without a licence nothing is granted.
 */
public final class LicenseManager {

	private static LicenseManager instance;

	private final LicenseGate backend;
	private final Map<Feature, ReadOnlyBooleanWrapper> featureProperties = new EnumMap<>(Feature.class);
	private License2 license;

	LicenseManager() {
		backend = createBackend(AppContext.getInstance().getPreferences().getLicenseProvider());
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
	 * ZENTITLE: the online key backend; L4J: the floating backend; NONE: the no-licence backend.
	 */
	private LicenseGate createBackend(LicenseProvider provider) {
		switch (provider) {
		case ZENTITLE:
			return new LicenseAdapter(this::setLicense);
		case L4J:
			return new FloatingLicenseHandler(this::setLicense);
		default:
			return new DefaultLicenseProvider(this::setLicense);
		}
	}
}
