package com.solrirel.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's one error log: every caught exception that is not shown to the user ends here.
 */
public final class ErrorReporter {

	private static final Logger LOGGER = Logger.getLogger("com.solrirel");

	private ErrorReporter() {
	}

	public static void report(Throwable throwable) {
		LOGGER.log(Level.SEVERE, throwable.getMessage(), throwable);
	}

	public static void log(Throwable throwable) {
		report(throwable);
	}

	public static void log(String message) {
		LOGGER.info(message);
	}

	public static void logError(Throwable throwable) {
		report(throwable);
	}

	public static void logError(String message) {
		LOGGER.severe(message);
	}

	public static void warn(String message) {
		LOGGER.warning(message);
	}
}
