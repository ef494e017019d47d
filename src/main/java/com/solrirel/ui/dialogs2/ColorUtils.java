package com.solrirel.ui.dialogs2;

import javafx.scene.paint.Color;

/**
 * Colour helpers.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The colour as a CSS web string, #rrggbb, or #rrggbbaa when it is not opaque. */
	public static String toWebColor(Color color) {
		String rgb = String.format("#%02x%02x%02x", channel(color.getRed()), channel(color.getGreen()), channel(color.getBlue()));
		return color.isOpaque() ? rgb : rgb + String.format("%02x", channel(color.getOpacity()));
	}

	private static int channel(double value) {
		return (int) Math.round(value * 255);
	}
}
