package com.solrirel.api.settings;

import com.solrirel.api.enums.ScaleType;

import lombok.Data;

/**
 * The scale an indicator is measured on, with its smallest and largest value.
 */
@Data
public class ScaleInformation {
	private ScaleType type;
	private Double minValue;
	private Double maxValue;

	/** Numbers can be read on every scale. */
	public boolean isOkForNumericValues() {
		return type != null;
	}

	/** Text is only read as text (scale NONE). */
	public boolean isOkForTextValues() {
		return type == ScaleType.NONE;
	}
}
