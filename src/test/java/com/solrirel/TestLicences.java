package com.solrirel;

import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;

import java.util.Set;

/**
 * Licences a test makes and hands to the licence facade, as the front-end publishes a validated one.
 */
public final class TestLicences {

	private TestLicences() {
	}

	/** A valid licence granting exactly these features. */
	public static License2 licence(Feature... features) {
		return licence(true, features);
	}

	public static License2 licence(boolean valid, Feature... features) {
		Set<Feature> granted = Set.of(features);
		return new License2() {
			@Override
			public boolean isValid() {
				return valid;
			}

			@Override
			public boolean isTrial() {
				return false;
			}

			@Override
			public boolean isExpired() {
				return false;
			}

			@Override
			public boolean hasFeature(Feature feature) {
				return granted.contains(feature);
			}
		};
	}
}
