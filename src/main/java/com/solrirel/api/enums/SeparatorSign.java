/*
 * Field separators for data files, each holding the literal separator string and a translation key
 * set at construction; migrateFrom maps the legacy enum by constant name.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum SeparatorSign implements HumanReadableSettingsProvider {
	/**
	 * TABULATOR holds a real tab character, not a backslash followed by t.
	 */
	COMMA(",", Messages.DataFileEditor_comma), SEMICOLON(";", Messages.DataFileEditor_semicolon), TABULATOR("\t", Messages.DataFileEditor_tabulator),
	SPACE(" ", Messages.DataFileEditor_space);

	private final ITranslationKey translationKey;
	private final String separator;

	private SeparatorSign(String separator, ITranslationKey translationKey) {
		this.separator = separator;
		this.translationKey = translationKey;
	}

	public String getSeparator() {
		return this.separator;
	}

	public ITranslationKey getTranslationKey() {
		return translationKey;
	}

	/**
	 * Null yields null; a legacy name with no match here makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static SeparatorSign migrateFrom(com.solrirel.legacy.settings.SeparatorSign legacy) {
		if (legacy != null) {
			return valueOf(legacy.name());
		}
		return null;
	}
}
