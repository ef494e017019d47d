package com.solrirel.activation.report;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One cell of a data file column: the text as read, and its number when the text is one. A missing
 * cell (empty, or the file's missing-value marker) has no text.
 */
@Getter
@AllArgsConstructor
public final class DataCell {

	/** The cell's text; null for a missing cell. */
	private final String text;
	/** The cell's number; null for a missing cell or text that is no number. */
	private final Double value;

	/** True unless the cell is missing. */
	public boolean isSet() {
		return text != null;
	}

	/** True for a number. */
	public boolean isValid() {
		return value != null;
	}
}
