package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

/** This class contains the three possible values for the TargetValue. */
@Deprecated
public enum TargetValue implements HumanReadableSettingsProvider {
	/**
	 * QRAQRI is its own constant, separate from QRI and QRA.
	 */
	QRI, QRA, QRAQRI;
}
