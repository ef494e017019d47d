package com.solrirel.common.i18n;

import com.solrirel.documentation.LabelLoader;

import java.util.Properties;

/**
 * Loads the texts of {@link Messages} for a language; keys without a text show their own name.
 */
public final class TranslationLoader {

	private TranslationLoader() {
	}

	public static void load(SupportedLocale locale) {
		Messages.resetAllTranslations();
		Properties texts = LabelLoader.read("messages", locale);
		texts.stringPropertyNames().forEach(key -> Messages.updateTranslation(key, texts.getProperty(key)));
		Messages.fillMissingTranslationsWithDefaultValues();
	}
}
