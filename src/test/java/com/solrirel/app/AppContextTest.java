package com.solrirel.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.api.enums.Theme;
import com.solrirel.common.i18n.SupportedLocale;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppContextTest {

	@Test
	void preferencesSurviveSaveAndReload(@TempDir Path folder) {
		new AppContext(folder).updatePreferences(p -> {
			p.setTheme(Theme.DARK);
			p.setFractionDigits(5);
		});

		AppContext reloaded = new AppContext(folder);
		assertEquals(Theme.DARK, reloaded.getPreferences().getTheme());
		assertEquals(5, reloaded.getPreferences().getFractionDigits());
		// unsaved settings get their defaults
		assertEquals(SupportedLocale.ENGLISH, reloaded.getPreferences().getLanguage());
	}
}
