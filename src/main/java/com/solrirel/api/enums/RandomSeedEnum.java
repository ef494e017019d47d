/*
 * Seed choice for bootstrapping: RANDOM reports isRandom true and FIXED false, and toString shows
 * the translated label.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum RandomSeedEnum implements HumanReadableSettingsProvider {
	RANDOM(true), FIXED(false);

	/**
	 * Set once in the constructor and exposed through isRandom; true only for RANDOM.
	 */
	private final boolean isRandom;

	private RandomSeedEnum(boolean isRandom) {
		this.isRandom = isRandom;
	}

	public boolean isRandom() {
		return isRandom;
	}

	/**
	 * Each constant needs a case, since toString calls translation on the returned key.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case FIXED:
				return Messages.BootstrappingAlgorithm_fixed_seed;
			case RANDOM:
				return Messages.BootstrappingAlgorithm_random_seed;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
