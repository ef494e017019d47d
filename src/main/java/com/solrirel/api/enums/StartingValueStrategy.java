/*
 * Starting value strategies, each built with its translation key through the Lombok constructor;
 * Lombok adds getLabel and toString translates the key.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum StartingValueStrategy implements HumanReadableSettingsProvider {
	DEFAULT(Messages.CbsemBasicAlgorithm_starting_value_strategy_default), ONE_ZERO(Messages.CbsemBasicAlgorithm_starting_value_strategy_one_zero);

	/**
	 * Read by toString on each call, so the text follows whatever translation returns at that
	 * moment.
	 */
	private ITranslationKey label;

	@Override
	public String toString() {
		return label.translation();
	}
}
