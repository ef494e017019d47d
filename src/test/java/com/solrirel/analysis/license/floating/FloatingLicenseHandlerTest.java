package com.solrirel.analysis.license.floating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.ui.activation.LicenseRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FloatingLicenseHandlerTest {

	@Test
	void theServerOfThePreferenceIsNotAvailable() {
		AppContext.getInstance().updatePreferences(p -> p.setLicenseServer("licences.example:8080"));
		List<License2> reported = new ArrayList<>();
		FloatingLicenseHandler backend = new FloatingLicenseHandler(reported::add);

		LicenseRecord licence = (LicenseRecord) backend.acquireLicense(false);

		assertEquals(List.of(licence), reported);
		assertFalse(licence.isValid());
		assertTrue(licence.isFloating() && licence.isRetryable());
		assertEquals(Messages.LicenseDialog_license_server_is_not_available, licence.getMessage());
		assertTrue(Arrays.stream(Feature.values()).noneMatch(backend::hasFeature));
	}
}
