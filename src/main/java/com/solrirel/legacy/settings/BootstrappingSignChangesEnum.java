package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Describes possible modes of sign changes algorithm can apply to bootstrapping samples.
 *
 */
@Deprecated
public enum BootstrappingSignChangesEnum implements HumanReadableSettingsProvider {
	/**
	 * With no explicit ids, reordering or renaming constants changes their ordinal() or name().
	 */
	NO_CHANGES, CONSTRUCT_LEVEL_CHANGES, INDIVIDUAL_SIGN_CHANGES
}
