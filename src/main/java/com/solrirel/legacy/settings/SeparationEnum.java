package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

/**
 * The types which can be used in an initial separation.
 */
@Deprecated
public enum SeparationEnum implements LegacyElement {

	/**
	 * RANDOM_CUT is the default initialSeparation in PosAlgorithmSettings.
	 */
	RANDOM_CUT,
	FIMIX;
	
}
