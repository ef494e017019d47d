package com.solrirel.activation.report;

/**
 * The data file of a model cannot be used: it cannot be read, or it lacks the data (a column, a
 * data group) the model or the settings ask for.
 */
public class DataFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataFileException(String message) {
		super(message);
	}
}
