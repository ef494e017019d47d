package com.solrirel.common.i18n;

/**
 * Gets called if a new locale / language was selected.
 */
public interface LocaleListener {

	void onLocaleSelected(SupportedLocale supportedLocale);
}
