package com.solrirel.math.utils;

import com.solrirel.api.enums.ScaleType;

public final class Transforms {

	private Transforms() {
	}

	/**
	 * The scale type by which the column with this header is standardized. A header that is a
	 * scale type names its own; the other headers (names, or variables, which have no scale type in
	 * the build yet) count as METRIC.
	 */
	public static ScaleType squared(Object columnHeader) {
		return columnHeader instanceof ScaleType type ? type : ScaleType.METRIC;
	}
}
