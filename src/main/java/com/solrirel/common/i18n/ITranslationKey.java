package com.solrirel.common.i18n;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public interface ITranslationKey {

	public String translation();

	public String name();

	/**
	 * Returns the name of the enum; or if it is null; the translation text
	 */
	public static String nameOrTranslation(ITranslationKey iTranslationKey) {
		if (iTranslationKey == null) {
			return null;
		}
		String name = iTranslationKey.name();
		if (name != null) {
			return name;
		} else {
			return iTranslationKey.translation();
		}
	}

	/**
	 * Finds the appropiate {@link ITranslationKey} given the name of the key0
	 * param; falls back to an untranslated key
	 * 
	 * @param key0
	 *            the name of an {@link ITranslationKey}
	 */
	static ITranslationKey findByName(String key0) {
		if (key0 == null) {
			return null;
		}
		final List<Messages> collect = Arrays.stream(Messages.values()).filter(m -> m.name().equalsIgnoreCase(key0)).collect(Collectors.toList());
		Messages keyInstance = collect.stream().findFirst().orElse(null);
		if (keyInstance != null) {
			return keyInstance;
		} else {
			return Messages.UNTRANSLATED(key0);
		}
	}

}
