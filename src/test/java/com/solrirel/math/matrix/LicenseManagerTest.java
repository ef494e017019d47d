package com.solrirel.math.matrix;

import static com.solrirel.TestLicences.licence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.app.AppContext;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.LicenseProvider;

import java.util.Arrays;

import javafx.beans.property.ReadOnlyBooleanProperty;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class LicenseManagerTest {

	@AfterEach
	void restoreDefaultProvider() {
		AppContext.getInstance().updatePreferences(p -> p.setLicenseProvider(LicenseProvider.NONE));
	}

	@Test
	void withoutLicenceNothingIsGranted() {
		LicenseManager manager = LicenseManager.getInstance();

		assertFalse(manager.getLicense().isValid());
		for (Feature feature : Feature.values()) {
			assertFalse(manager.hasFeature(feature) || manager.isLicensed(feature) || manager.isAvailable(feature));
			assertFalse(manager.featureProperty(feature).get());
		}
	}

	@Test
	void aPublishedLicenceGrantsExactlyItsFeatures() {
		LicenseManager manager = new LicenseManager();
		ReadOnlyBooleanProperty pls = manager.featureProperty(Feature.PLS);

		manager.setLicense(licence(true, Feature.PLS, Feature.MOFNT));

		assertTrue(pls.get());
		assertTrue(manager.isLicensed(Feature.MOFNT));
		assertEquals(2, Arrays.stream(Feature.values()).filter(manager::hasFeature).count());
		manager.markUsed(Feature.PLS); // the no-licence backend is not asked to count a use it did not grant

		manager.setLicense(licence(false, Feature.PLS, Feature.MOFNT));
		assertFalse(pls.get());
		assertFalse(manager.hasFeature(Feature.MOFNT));
	}

	@ParameterizedTest
	@EnumSource(LicenseProvider.class)
	void everyBackendRefuses(LicenseProvider provider) {
		AppContext.getInstance().updatePreferences(p -> p.setLicenseProvider(provider));
		LicenseManager manager = new LicenseManager();

		assertFalse(manager.getLicense().isValid());
		assertTrue(Arrays.stream(Feature.values()).noneMatch(manager::hasFeature));
	}
}
