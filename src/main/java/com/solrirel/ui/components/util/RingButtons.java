/*
 * Static helpers that give JavaFX buttons a shared look: a style class, a graphic centered above
 * non-wrapping text, font scaling through an inline style, and an icon-only collapsed mode.
 * setFontScale keeps each button's original font size in its properties map, so repeated calls
 * scale from that size.
 */
package com.solrirel.ui.components.util;

import java.util.Locale;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.OverrunStyle;

public final class RingButtons {

    public static final String RING_BUTTON_CLASS = "ring-button";

    private RingButtons() {
    }

    /**
     * Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the minimum width follows the
     * preferred width and the button is not squeezed below it.
     */
    static void applyRingStyle(Button button) {
        button.getStyleClass().add(RING_BUTTON_CLASS);
        button.setContentDisplay(ContentDisplay.TOP);
        button.setAlignment(Pos.CENTER);
        button.setWrapText(false);
        button.setTextOverrun(OverrunStyle.ELLIPSIS);
        button.setMinWidth(Double.NEGATIVE_INFINITY);
    }

    /** Key under which the original font size is kept in the button properties. */
    private static final Object FONT_SIZE_KEY = new Object();

    /**
     * The base size is captured on the first call with a scale below 1, so later calls do not
     * compound: a base of 12 with scale 0.5 gives "-fx-font-size: 6.00px;" however often it is
     * applied. A scale of 1 or more before any downscale changes nothing; after a downscale it
     * clears the whole inline style, not only the font size. Locale.ROOT keeps a dot as the
     * decimal separator.
     */
    public static void setFontScale(Button button, double scale) {
        Object stored = button.getProperties().get(FONT_SIZE_KEY);
        double base;
        if (stored == null) {
            if (scale >= 1.0) {
                return;
            }
            base = button.getFont().getSize();
            button.getProperties().put(FONT_SIZE_KEY, base);
        } else {
            base = (double) stored;
        }
        if (scale >= 1.0) {
            button.setStyle(null);
        } else {
            double size = base * scale;
            button.setStyle(String.format(Locale.ROOT, "-fx-font-size: %.2fpx;", Double.valueOf(size)));
        }
    }

    /**
     * Hide the button label to show only the icon when collapsed.
     */
    public static void setGraphicOnly(Button button, boolean collapsed) {
        // Expanding restores ContentDisplay.TOP, which matches applyRingStyle.
        button.setContentDisplay(collapsed ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.TOP);
    }
}
