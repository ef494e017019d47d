/*
 * Three orders for listing indicators: alphabetically, as in the data file, or as in the graphical
 * model. Each order is bound to a translation key and an icon, and getDescription translates the
 * key at call time.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

public enum IndicatorSortOrder implements HumanReadableSettingsProvider {
	ALPHABETICALLY(Messages.ConfigurationDialog_alphabetically, SmartIcon.chevronCircleUp),
	DATAFILE(Messages.ConfigurationDialog_order_in_datafile, SmartIcon.chevronCircleLeft),
	/**
	 * GRAPHICAL carries the same icon as DATAFILE, so only the label tells these two apart.
	 */
	GRAPHICAL(Messages.ConfigurationDialog_order_in_graphical_model, SmartIcon.chevronCircleLeft);
	
	private final ITranslationKey translationKey;
	private final SmartIcon icon;
	
	private IndicatorSortOrder(ITranslationKey translationKey, SmartIcon icon) {
		this.translationKey = translationKey;
		this.icon = icon;
				
	}

	public String getDescription() {
		return translationKey.translation();
	}

	public SmartIcon getIcon() {
		return icon;
	}
	
	@Override
	public ITranslationKey getTranslationKey() {
		return translationKey;
	}
}
