package com.solrirel.ui.components.icon;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Background colours of the round icon buttons; the accents mark the editor types.
 */
@Getter
@AllArgsConstructor
public enum RingIconBackgroundColor implements IconColor {
	ACCENT_PLS("#2f6fb3"),
	ACCENT_CBSEM("#8a4fb0"),
	ACCENT_GSCA("#2e8b57"),
	ACCENT_PROCESS("#c0642a"),
	ACCENT_REGRESSION("#b03a48"),
	RING_04("#3f7f8f"),
	RING_08("#7a6a2f"),
	RING_09("#5a5a8a");

	private final String color;
}
