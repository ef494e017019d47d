package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Describes, whether the algorithm should perform bootstrapping basic criteria or additional ones too.
 *
 */
@Deprecated
public enum ChinResultAmountEnum implements HumanReadableSettingsProvider {
	/**
	 * Simple XML stores this enum by constant name, so renaming one breaks reading saved settings.
	 */
	BASIC_BOOTSTRAPPING, COMPLETE_BOOTSTRAPPING
}
