/*
 * Lists three model estimation modes a settings object can select; the constants carry no data.
 */
package com.solrirel.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum ModelEstimationMode implements Settings {
	DEFAULT,
	LOHMOELLER,
	INDIVIDUAL
}
