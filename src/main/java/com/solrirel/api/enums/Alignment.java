/*
 * Pairs each of the four alignment directions for selected editor elements with a translation key
 * for its menu label and an icon. Both values are fixed per constant when the enum loads and are
 * read through plain getters. getTranslationKey fulfils the HumanReadableSettingsProvider
 * contract.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

public enum Alignment implements HumanReadableSettingsProvider
{
	TOP(Messages.main_menu_edit_align_selected_elements_top, SmartIcon.arrowCircleUp),
	LEFT(Messages.main_menu_edit_align_selected_elements_left, SmartIcon.arrowCircleLeft),
	RIGHT(Messages.main_menu_edit_align_selected_elements_right, SmartIcon.arrowCircleRight),
	BOTTOM(Messages.main_menu_edit_align_selected_elements_bottom, SmartIcon.arrowCircleDown);
	
	private final ITranslationKey	translationKey;
	private final SmartIcon	icon;
	
	Alignment(ITranslationKey translationKey, SmartIcon icon)
	{
		this.translationKey = translationKey;
		this.icon = icon;
	}

	public SmartIcon getIcon() { return this.icon; }
	@Override public ITranslationKey getTranslationKey() { return this.translationKey; }
}
