package com.solrirel;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * Implemented by settings, enums and stored beans that can describe themselves to the user and in
 * files.
 */
public interface HumanReadableSettingsProvider {

	/** The key of the name shown to the user, or null when there is none. */
	default ITranslationKey getTranslationKey() {
		return null;
	}

	/** The form in which the value is written to files. */
	default String toTransportableString() {
		return toString();
	}
}
