package com.solrirel;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.HeaderMatrix;

/**
 * Implemented by settings, enums and stored beans that can describe themselves to the user and in
 * files.
 */
public interface HumanReadableSettingsProvider {

	/** The key of the name shown to the user, or null when there is none. */
	default ITranslationKey getTranslationKey() {
		return null;
	}

	/**
	 * The table of these settings shown in the report of the given algorithm, or null when there
	 * is nothing to show (the report leaves nulls out).
	 */
	default HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		return null;
	}


	/** The form in which the value is written to files. */
	default String toTransportableString() {
		return toString();
	}
}
