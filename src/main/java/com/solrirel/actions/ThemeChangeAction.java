/*
 * Switches the application to the one Theme held by this action. It saves that theme in the
 * preferences and sets its JavaFX user agent stylesheet. It then reapplies the application's
 * stylesheets to each open window's scene, so the new look applies without reopening windows.
 */
package com.solrirel.actions;

import com.solrirel.api.enums.Theme;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.ui.components.icon.RingIconBackgroundColor;
import com.solrirel.ui.components.icon.SmartIcon;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.stage.Window;

import lombok.AllArgsConstructor;

/**
 * Lombok generates the constructor that takes the theme.
 */
@AllArgsConstructor
public class ThemeChangeAction extends Action {

	private Theme theme;

	@Override
	protected void performAction(Node icon) {
		// Saves the chosen theme and gives it to every open window.
		AppContext.getInstance().updatePreferences(p -> p.setTheme(theme));
		Application.setUserAgentStylesheet(theme.getUserAgentStylesheet());
		// Windows without a scene are skipped because applyStylesheets works on a scene.
		Window.getWindows().stream().filter(w -> w.getScene() != null).forEach(w -> AppContext.getInstance().applyStylesheets(w.getScene()));
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.paintBrush;
	}

	@Override
	public ITranslationKey getTitle() {
		// The menu title comes from the theme itself.
		return theme.getThemeName();
	}

	@Override
	public SmartIcon getRingIcon() {
		return SmartIcon.withBackground(getIcon(),
				RingIconBackgroundColor.RING_09);
	}
}
