/*
 * Ways to treat the mean structure in estimation. Each constant holds the translation key that
 * toString renders, and lombok adds the constructor and getLabel.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum MeanStructureStrategy implements HumanReadableSettingsProvider {
	OFF(Messages.CbsemBasicAlgorithm_no_mean_structure_default),
	AUTO_CONSTRAINT_LVS(Messages.CbsemBasicAlgorithm_estimate_with_lv_means_fixed_to_zero),
	USE_CONFIGURED_CONSTRAINTS(Messages.CbsemBasicAlgorithm_estimate_with_user_specified_constraints);
	
	
	@Getter
	private ITranslationKey label;
		
	@Override
	public String toString() {
		return label.translation();
	}
	
	/**
	 * Returns a new array holding every constant except OFF, in declaration order. Because the
	 * array is new, a caller may change it without affecting later calls.
	 */
	public static MeanStructureStrategy[] onValues() {
		return new MeanStructureStrategy[] {
			AUTO_CONSTRAINT_LVS,
			USE_CONFIGURED_CONSTRAINTS
		};
		
	}

}
