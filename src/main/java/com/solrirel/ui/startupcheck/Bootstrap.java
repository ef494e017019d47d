package com.solrirel.ui.startupcheck;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit for off-screen rendering, unless it runs already (as it does in the
 * program).
 */
public final class Bootstrap {

	private Bootstrap() {
	}

	public static void init() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			// the program's toolkit
		}
	}
}
