/*
 * Lists optimisation criteria, each with a flag telling whether a target construct must be chosen,
 * and a translated label used as its toString text.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum OptimizationCriterionEnum implements HumanReadableSettingsProvider {
	SUM_OF_ALL_R_SQUARES(false), SUM_OF_R_SQUARES(true), SUM_OF_ALL_WEIGHTED_R_SQUARES(false), SUM_OF_WEIGHTED_R_SQUARES(true);

	/**
	 * True only for SUM_OF_R_SQUARES and SUM_OF_WEIGHTED_R_SQUARES, whose labels refer to the
	 * target construct rather than all constructs.
	 */
	private final boolean targetConstructRequired;

	private OptimizationCriterionEnum(boolean targetConstructRequired) {
		this.targetConstructRequired = targetConstructRequired;
	}

	public boolean isTargetConstructRequired() {
		return targetConstructRequired;
	}

	public ITranslationKey getLabel() {
		switch (this) {
			case SUM_OF_ALL_R_SQUARES:
				return Messages.AlgorithmDialog_sum_of_all_construct_r_squares;
			case SUM_OF_ALL_WEIGHTED_R_SQUARES:
				return Messages.AlgorithmDialog_sum_of_all_construct_weighted_r_squares;
			case SUM_OF_R_SQUARES:
				return Messages.AlgorithmDialog_sum_of_target_construct_r_square;
			case SUM_OF_WEIGHTED_R_SQUARES:
				return Messages.AlgorithmDialog_sum_of_target_construct_weighted_r_square;
		}
		return null;
	}

	@Override
	public String toString() {
		// Calls translation on the key from getLabel, so every constant needs a case in that
		// switch.
		return getLabel().translation();
	}
}
