/*
 * Enumerates three ways of estimating interaction effects, each tied to a numeric id for lookup
 * and to a translation key for its displayed name.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

/**
 * Identifies the type of method used for the estimation of interaction effects
 *
 */
@Deprecated
public enum Approach implements HumanReadableSettingsProvider {
	PRODUCT_INDICATOR_APPROACH(1), TWO_STAGE_APPROACH(2), ORTHOGONAL_APPROACH(3);

	/**
	 * Scans all constants for a matching id, so fromId(2) gives TWO_STAGE_APPROACH and an unknown
	 * id such as 4 gives null.
	 */
	public static Approach fromId(long id) {
		for (Approach a : Approach.values()) {
			if (id == a.getId()) {
				return a;
			}
		}
		return null;
	}

	private final long id;

	private Approach(int id) {
		this.id = id;
	}

	public String getHumanReadableName() {
		return getLabel().translation();
	}

	public long getId() {
		return id;
	}

	public ITranslationKey getLabel() {
		switch (this) {
		case PRODUCT_INDICATOR_APPROACH:
			return Messages.ConfigurationDialog_product_indicator;
		case ORTHOGONAL_APPROACH:
			return Messages.ConfigurationDialog_orthogonalization;
		case TWO_STAGE_APPROACH:
			return Messages.ConfigurationDialog_two_stage;

		default:
			return null;
		}
	}

	@Override
	public String toString() {
		// Shows the translated label, the same text that getHumanReadableName returns.
		return getLabel().translation();
	}
}
