package com.solrirel.actions;

import com.solrirel.api.enums.Theme;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.preferences.PreferenceStore;
import com.solrirel.ui.components.icon.RingIconBackgroundColor;
import com.solrirel.ui.components.icon.SmartIcon;

import javafx.scene.Node;

import lombok.AllArgsConstructor;

/**
 * The theme comes from the Lombok constructor, so each instance stands for one theme.
 */
@AllArgsConstructor
public class ThemeChangeAction extends Action {

	private Theme theme;

	@Override
	protected void execute(Node icon) {
		// Only writes the chosen theme into the preference store.
		PreferenceStore.getInstance().update(p -> p.setTheme(theme));
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.paintBrush;
	}

	@Override
	public ITranslationKey getTitle() {
		return theme.getThemeName();
	}

	@Override
	public SmartIcon getRingIcon() {
		return SmartIcon.withRing(getIcon(),
				RingIconBackgroundColor.RING_09);
	}
}
