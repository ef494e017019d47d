/*
 * Lists the languages the program offers; each constant pairs a Locale with a short language code,
 * a tag for the locale translations are loaded in, a translated display name and a priority. The
 * two static lookups scan values() in declaration order and return the first match. When nothing
 * matches they fall back to ENGLISH, so neither returns null. getVisibleLocales filters on
 * priority and sorts by getDescription, whose text comes partly from the translation key, so the
 * order follows whatever that key translates to.
 */
package com.solrirel.common.i18n;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Supported locales for translations.
 */
public enum SupportedLocale {
	//@formatter:off
	BULGARIAN(100, Locale.forLanguageTag("bg-BG"), "bg", "en", Messages.main_menu_language_bulgarian),
	DANISH(100, Locale.forLanguageTag("da-DK"), "da", "en", Messages.main_menu_language_danish),
	DUTCH(100, Locale.forLanguageTag("nl-NL"), "nl", "en", Messages.main_menu_language_dutch),
	ESTONIAN(100, Locale.forLanguageTag("et-EE"), "et", "en", Messages.main_menu_language_estonian),
	FINNISH(100, Locale.forLanguageTag("fi-FI"), "fi", "en", Messages.main_menu_language_finnish),
	GREEK(100, Locale.forLanguageTag("el-GR"), "el", "en", Messages.main_menu_language_greek),
	HUNGARIAN(100, Locale.forLanguageTag("hu-HU"), "hu", "en", Messages.main_menu_language_hungarian),
	LITHUANIAN(100, Locale.forLanguageTag("lt-LT"), "lt", "en", Messages.main_menu_language_lithuanian),
	SLOVAK(100, Locale.forLanguageTag("sk-SK"), "sk", "en", Messages.main_menu_language_slovak),
	SLOVENIAN(100, Locale.forLanguageTag("sl-SI"), "sl", "en", Messages.main_menu_language_slovenian),
	UKRAINIAN(100, Locale.forLanguageTag("uk-UA"), "uk", "en", Messages.main_menu_language_ukrainian),
	ARABIC(100, Locale.forLanguageTag("ar-SA"), "ar", "en", Messages.main_menu_language_arabic),
	/**
	 * A priority of 50 or less, as the 1 here, keeps the entry out of getVisibleLocales, while
	 * fromLocale and fromLanguageCode still find it.
	 */
	BENGALI(1, Locale.forLanguageTag("bn-BD"), "bn", "en", Messages.main_menu_language_bengali),
	CZECH(100, Locale.forLanguageTag("cs-CZ"), "cs", "en", Messages.main_menu_language_czech),
	/**
	 * Where the language code carries a region, as "de-DE", getDescription shows it that way and
	 * fromLanguageCode matches only that exact string; the fourth argument "de" is what
	 * getTranslationLocale turns into a Locale.
	 */
	GERMAN(100, Locale.forLanguageTag("de-DE"), "de-DE", "de", Messages.main_menu_language_german),
	ENGLISH(100, Locale.forLanguageTag("en-EN"), "en-EN", "en", Messages.main_menu_language_english),
	SPANISH(100, Locale.forLanguageTag("es-ES"), "es-ES", "es", Messages.main_menu_language_spanish),
	PERSIAN(100, Locale.forLanguageTag("fa-IR"), "fa", "en", Messages.main_menu_language_persian),
	FRENCH(100, Locale.forLanguageTag("fr-FR"), "fr", "fr", Messages.main_menu_language_french),
	/**
	 * The Locale tag and the language code use different letters here, so fromLocale and
	 * fromLanguageCode match on different strings for the same constant.
	 */
	HEBREW(6, Locale.forLanguageTag("iw-IL"), "he", "en", Messages.main_menu_language_hebrew),
	HINDI(7, Locale.forLanguageTag("hi-IN"), "hi", "en", Messages.main_menu_language_hindi),
	CROATIAN(0, Locale.forLanguageTag("hr-HR"), "hr", "en", Messages.main_menu_language_croatian),
	INDONESIAN(100, Locale.forLanguageTag("id-ID"), "id", "en", Messages.main_menu_language_indonesian),
	ITALIAN(100, Locale.forLanguageTag("it-IT"), "it", "it", Messages.main_menu_language_italian),
	JAPANESE(100, Locale.forLanguageTag("ja-JP"), "ja", "ja", Messages.main_menu_language_japanese),
	KOREAN(100, Locale.forLanguageTag("ko-KR"), "ko", "ko", Messages.main_menu_language_korean),
	KURDISH(0, Locale.forLanguageTag("ku-TR"), "ku", "en", Messages.main_menu_language_kurdish),
	MALAY(74, Locale.forLanguageTag("ms-MY"), "ms", "en", Messages.main_menu_language_malay),
	NORWEGIAN(100, Locale.forLanguageTag("no-NO"), "no", "en", Messages.main_menu_language_norwegian),
	POLISH(100, Locale.forLanguageTag("pl-PL"), "pl", "en", Messages.main_menu_language_polish),
	/**
	 * The translation tag differs from this constant's own locale, so getTranslationLocale returns
	 * the pt-BR locale while getLocale returns pt-PT.
	 */
	PORTUGUESE(100, Locale.forLanguageTag("pt-PT"), "pt-PT", "pt-BR", Messages.main_menu_language_portuguese),
	PORTUGUESE_BRAZILIAN(100, Locale.forLanguageTag("pt-BR"), "pt-BR", "pt-BR", Messages.main_menu_language_portuguese_brazilian),
	ROMANIAN(100, Locale.forLanguageTag("ro-RO"), "ro", "en", Messages.main_menu_language_romanian),
	RUSSIAN(100, Locale.forLanguageTag("ru-RU"), "ru", "en", Messages.main_menu_language_russian),
	SWEDISH(100, Locale.forLanguageTag("sv-SE"), "sv-SE", "sv", Messages.main_menu_language_swedish),
	THAI(2, Locale.forLanguageTag("th-TH"), "th", "en", Messages.main_menu_language_thai),
	TURKISH(100, Locale.forLanguageTag("tr-TR"), "tu", "en", Messages.main_menu_language_turkish),
	URDU_INDIA(0, Locale.forLanguageTag("ur-IN"), "ur-IN", "en", Messages.main_menu_language_urdu_india),
	URDU_PAKISTAN(70, Locale.forLanguageTag("ur-PK"), "ur-PK", "en", Messages.main_menu_language_urdu_pakistan),
	VIETNAMESE(77, Locale.forLanguageTag("vi-VN"), "vi", "en", Messages.main_menu_language_vietnamese),
	CHINESE_SIMPLIFIED(100, Locale.forLanguageTag("zh-CN"), "zh-CN", "zh-CN", Messages.main_menu_language_chinese_simplified),
	CHINESE_TRADITIONAL(100, Locale.forLanguageTag("zh-TW"), "zh-TW", "zh-TW", Messages.main_menu_language_chinese_traditional);
	//@formatter:on

	public static SupportedLocale fromLocale(Locale locale) {
		// Locale.equals compares language, country, variant, script and extensions, so a bare "de"
		// Locale without a region matches no entry and yields ENGLISH.
		for (SupportedLocale supportedLocale : SupportedLocale.values()) {
			if (supportedLocale.getLocale().equals(locale)) {
				return supportedLocale;
			}
		}
		return SupportedLocale.ENGLISH; // we assume English for unknown locales
	}

	/**
	 * @param languageCode
	 *            code as returned by {@link #getLanguageCode()}
	 */
	public static SupportedLocale fromLanguageCode(String languageCode) {
		// The comparison is exact and case-sensitive: "de-DE" finds GERMAN, but "de" or "DE-DE"
		// fall through to ENGLISH, and a null argument also gives ENGLISH because
		// String.equals(null) is false.
		for (SupportedLocale locale : SupportedLocale.values()) {
			if (locale.getLanguageCode().equals(languageCode)) {
				return locale;
			}
		}
		return ENGLISH; // we assume English for unknown language codes
	}

	private final Locale locale;
	private final ITranslationKey translationKey;

	private final String languageCode;
	private final String translationLanguageTag;
	/**
	 * Read only by getVisibleLocales, where it decides whether the constant is offered.
	 */
	private int priority;

	SupportedLocale(int priority, Locale locale, String languageCode, String translationLanguageTag, ITranslationKey translationKey) {
		this.priority = priority;
		this.locale = locale;
		this.languageCode = languageCode;
		this.translationLanguageTag = translationLanguageTag;
		this.translationKey = translationKey;
	}

	public String getDescription() {
		// If translation() returned "German" for GERMAN, the result would be "German (de-DE)"; for
		// DANISH it ends in "(da)".
		return String.format("%s (%s)", translationKey.translation(), languageCode);
	}

	public Locale getLocale() {
		return locale;
	}

	public Locale getTranslationLocale() {
		// Built anew from the stored tag on each call rather than kept as a field.
		return Locale.forLanguageTag(translationLanguageTag);
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public ITranslationKey getTranslationKey() {
		return translationKey;
	}

	// only locales with a priority above 50 are offered, sorted by description
	public static SupportedLocale[] getVisibleLocales() {
		// MALAY at 74 and VIETNAMESE at 77 pass the filter, HINDI at 7 and CROATIAN at 0 do not;
		// the test is strict, so exactly 50 is dropped. The sort uses natural String order (by
		// code point, not locale-aware collation), and equal descriptions keep declaration order
		// because sorting an ordered stream is stable.
		return Arrays.stream(SupportedLocale.values())
				.filter(locale -> locale.priority > 50)
				.sorted(Comparator.comparing(SupportedLocale::getDescription))
				.toArray(SupportedLocale[]::new);
	}
}
