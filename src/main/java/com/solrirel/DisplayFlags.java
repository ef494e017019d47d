package com.solrirel;

/**
 * Switches of the rendering of models outside the editor.
 */
public final class DisplayFlags {

	private DisplayFlags() {
	}

	/**
	 * Whether a model snapshot whose background is transparent gets a white one; the system
	 * property {@code solrirel.transparentSnapshots=true} keeps it transparent.
	 */
	public static boolean isWhiteFallbackEnabled() {
		return !Boolean.getBoolean("solrirel.transparentSnapshots");
	}
}
