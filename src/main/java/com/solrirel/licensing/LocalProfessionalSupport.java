package com.solrirel.licensing;

import com.solrirel.math.matrix.LicenseManager;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The licence this computer runs under, as the licence front-end reads it: the licence last
 * published to the facade {@link LicenseManager} and the features it grants.
 */
public final class LocalProfessionalSupport {

	private LocalProfessionalSupport() {
	}

	public static License2 information() {
		return LicenseManager.getInstance().getLicense();
	}

	public static boolean enabled(Feature feature) {
		return LicenseManager.getInstance().hasFeature(feature);
	}

	/** Follows the facade's answer for the feature. */
	public static BooleanProperty property(Feature feature) {
		BooleanProperty enabled = new SimpleBooleanProperty();
		enabled.bind(LicenseManager.getInstance().featureProperty(feature));
		return enabled;
	}
}
