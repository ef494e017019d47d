package com.solrirel.ui.components.icon;

/**
 * A colour an icon's shape can be drawn in.
 */
public interface IconColor {
	String getColor();
}
