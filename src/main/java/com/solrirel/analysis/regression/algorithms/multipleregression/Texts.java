package com.solrirel.analysis.regression.algorithms.multipleregression;

import com.solrirel.common.i18n.ITranslationKey;

/** Table headers of the reports. */
public final class Texts {

	private Texts() {
	}

	/** The translation, or the key's name while no translation is loaded. */
	public static String of(ITranslationKey key) {
		String text = key.translation();
		return text != null ? text : key.name();
	}
}
