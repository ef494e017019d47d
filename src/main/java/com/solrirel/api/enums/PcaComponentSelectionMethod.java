/*
 * Choices for how PCA picks its number of components; toString shows the translated label from
 * getLabel.
 */
package com.solrirel.api.enums;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum PcaComponentSelectionMethod {
	KAISER, PARALLEL_ANALYSIS, MANUAL;

	@Override
	public String toString() {
		return getLabel().translation();
	}

	/**
	 * Null is reached only by a constant without a case, and toString would dereference it.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case KAISER:
				return Messages.PcaAlgorithm_kaiser_criterion;
			case PARALLEL_ANALYSIS:
				return Messages.PcaAlgorithm_parallel_analysis;
			case MANUAL:
				return Messages.PcaAlgorithm_manual_input;
		}
		return null;
	}
}
