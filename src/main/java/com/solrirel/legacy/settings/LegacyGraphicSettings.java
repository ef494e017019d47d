package com.solrirel.legacy.settings;

import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.model.graphic.Root;

/**
 * Before model version 4.11 an element without colours of its own was drawn in the colours of the
 * program-wide graphic settings. Such a model is migrated by giving those elements the colours of
 * its theme.
 */
public final class LegacyGraphicSettings {
	private static final LegacyGraphicSettings INSTANCE = new LegacyGraphicSettings();

	private LegacyGraphicSettings() {
	}

	public static LegacyGraphicSettings getInstance() {
		return INSTANCE;
	}

	/**
	 * True when some element of the model lacks a background, border or text colour.
	 */
	public boolean requiresThemeMigration(Root root) {
		return root.collectStylables2().stream().anyMatch(LegacyGraphicSettings::lacksColor);
	}

	private static boolean lacksColor(GraphicStyle element) {
		return element.getBackgroundColor() == null || element.getBorderColor() == null
				|| element.getInnerTextColor() == null;
	}
}
