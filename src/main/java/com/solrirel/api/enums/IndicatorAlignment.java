/*
 * Lists the four sides an indicator can be aligned to. Each side carries a long label, a short
 * label and an icon, and getAccellerator gives it a fixed single-key shortcut. shiftRight steps
 * through the sides clockwise, TOP to RIGHT to BOTTOM to LEFT and back to TOP, so four calls
 * return the starting value.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;

import javafx.scene.input.KeyCode;

public enum IndicatorAlignment implements HumanReadableSettingsProvider {
	TOP(Messages.main_menu_edit_align_indicators_top, Messages.common_top, SmartIcon.chevronCircleUp),
	LEFT(Messages.main_menu_edit_align_indicators_left, Messages.common_left, SmartIcon.chevronCircleLeft),
	RIGHT(Messages.main_menu_edit_align_indicators_right, Messages.common_right, SmartIcon.chevronCircleRight),
	BOTTOM(Messages.main_menu_edit_align_indicators_bottom, Messages.common_bottom, SmartIcon.chevronCircleDown);
	
	private final ITranslationKey translationKey;
	private final SmartIcon icon;
	/**
	 * Set once by the constructor and read only through getShortDescription, which translates it
	 * again on every call so the text follows the current language.
	 */
	private ITranslationKey shortDescription;
	
	private IndicatorAlignment(ITranslationKey translationKey, ITranslationKey shortDescription,  SmartIcon icon) {
		this.translationKey = translationKey;
		this.shortDescription = shortDescription;
		this.icon = icon;
				
	}


	
	/**
	 * Keys W, A, S and D map to top, left, bottom and right. The switch has a case for every
	 * constant, so the trailing null is reached only by a constant added without its own case.
	 */
	public PatchedKeyCodeCombination getAccellerator() {
		switch(this) {
		case BOTTOM:
			return PatchedKeyCodeCombination.of(KeyCode.S);
		case LEFT:
			return PatchedKeyCodeCombination.of(KeyCode.A);
		case RIGHT:
			return PatchedKeyCodeCombination.of(KeyCode.D);
		case TOP:
			return PatchedKeyCodeCombination.of(KeyCode.W);
		
		}
		return null;
	}
	
	public String getShortDescription() {
		return shortDescription.translation();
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


	/**
	 * Rotates a quarter turn clockwise; for example, LEFT gives TOP and TOP gives RIGHT. The throw
	 * after the switch is reached only by a constant that has no case.
	 */
	public IndicatorAlignment shiftRight() {
		switch(this) {
		case BOTTOM:
			return LEFT;
		case LEFT:
			return TOP;
		case RIGHT:
			return BOTTOM;
		case TOP:
			return RIGHT;		
		}
		throw new UnsupportedLicenseOperation();
	}
}
