/*
 * Three choices for which indicators to show, each bound to a translation key; lombok generates
 * the constructor and getTranslationKey.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum IndicatorFilter implements HumanReadableSettingsProvider {
	SHOW_ALL(Messages.indicators_all),
	SHOW_USED(Messages.indicators_used),
	SHOW_UNUSED(Messages.indicators_unused);
	
	@Getter
	private final ITranslationKey translationKey;
	
	/**
	 * Looks up a constant by its exact name. An unknown, differently cased or null name yields
	 * SHOW_ALL instead of the exception valueOf would throw.
	 */
	public static IndicatorFilter findByName(String name) {
		for(IndicatorFilter ifilter: IndicatorFilter.values()) {
			if(ifilter.name().equals(name)) {
				return ifilter;
			}
		}
		return SHOW_ALL;
	}
}
