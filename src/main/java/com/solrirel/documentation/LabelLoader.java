package com.solrirel.documentation;

import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.logging.ErrorReporter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Properties;
import java.util.function.Function;

/**
 * Reads the texts of one table, {@code /i18n/<name>_<tag>.properties}, for a locale: the English
 * table first, then the locale's own table over it, so a text the locale lacks stays English.
 */
public final class LabelLoader {

	private static final String ENGLISH = "en";

	private LabelLoader() {
	}

	public static Properties read(String name, SupportedLocale locale) {
		Properties texts = new Properties();
		readInto(texts, name, ENGLISH);
		String tag = locale.getTranslationLocale().toLanguageTag();
		if (!ENGLISH.equals(tag)) {
			readInto(texts, name, tag);
		}
		return texts;
	}

	/** The label of each constant; a constant without a text gets its own name. */
	public static <E extends Enum<E>> EnumMap<E, String> loadLabels(String name, SupportedLocale locale, Function<String, E> valueOf, E[] values) {
		Properties texts = read(name, locale);
		EnumMap<E, String> labels = new EnumMap<>(values[0].getDeclaringClass());
		for (E value : values) {
			labels.put(value, value.name());
		}
		texts.stringPropertyNames().forEach(key -> labels.put(valueOf.apply(key), texts.getProperty(key)));
		return labels;
	}

	private static void readInto(Properties texts, String name, String tag) {
		try (InputStream in = LabelLoader.class.getResourceAsStream("/i18n/" + name + "_" + tag + ".properties")) {
			if (in != null) {
				texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			ErrorReporter.report(e);
		}
	}
}
