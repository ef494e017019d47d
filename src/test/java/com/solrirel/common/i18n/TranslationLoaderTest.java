package com.solrirel.common.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TranslationLoaderTest {

	@Test
	void textsComeFromTheTableWithEnglishAndKeyNamesAsFallback() {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		assertEquals("File", Messages.main_menu_files.translation());
		// a key without a text shows its name
		assertEquals("main_menu_edit_match_height", Messages.main_menu_edit_match_height.translation());

		// no German table is shipped: the English texts stand
		TranslationLoader.load(SupportedLocale.GERMAN);
		assertEquals("Projects", Messages.ProjectExplorer_projects.translation());
	}
}
