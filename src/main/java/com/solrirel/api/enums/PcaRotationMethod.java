/*
 * Rotation choices for PCA, shown through toString, which translates the key from getLabel.
 */
package com.solrirel.api.enums;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum PcaRotationMethod {
	NONE, VARIMAX, PROMAX;

	@Override
	public String toString() {
		return getLabel().translation();
	}

	/**
	 * A new constant needs a case here, as toString calls translation on the result.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case NONE:
				return Messages.PcaAlgorithm_none;
			case VARIMAX:
				return Messages.PcaAlgorithm_varimax;
			case PROMAX:
				return Messages.PcaAlgorithm_promax;
		}
		return null;
	}
}
