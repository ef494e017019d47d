/*
 * Model colour schemes, default or black and white, each with a translation key and icon from the
 * Lombok constructor; findByName maps a stored name back to a constant.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum ThemeType implements HumanReadableSettingsProvider {
	DEFAULT(Messages.PathModelEditorToolbar_apply_default_colors, SmartIcon.tintAccent),
	BLACK_AND_WHITE(Messages.PathModelEditorToolbar_apply_black_and_white_colors, SmartIcon.tintDefault);

	@Getter
	private final ITranslationKey translationKey;
	@Getter
	private final SmartIcon icon;

	/**
	 * Matching ignores case, and any unknown or null name yields DEFAULT instead of null, unlike
	 * ScaleType.findByName.
	 */
	public static ThemeType findByName(String name) {
		for (ThemeType type : values()) {
			if (type.name().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return DEFAULT;
	}
}
