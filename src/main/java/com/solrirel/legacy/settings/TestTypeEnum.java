/*
 * Deprecated choice between a one-tailed and a two-tailed statistical test.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum TestTypeEnum implements HumanReadableSettingsProvider {
	ONE_TAILED, TWO_TAILED
}
