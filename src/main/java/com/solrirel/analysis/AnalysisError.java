package com.solrirel.analysis;

import com.solrirel.logging.ErrorReporter;

/**
 * Calculation errors that are logged where they occur; the exception still travels on to the
 * caller.
 */
public enum AnalysisError {
	SINGULAR_MATRIX;

	public void report(Throwable cause) {
		ErrorReporter.report(cause);
	}
}
