package com.solrirel.math.utils;

import com.solrirel.api.enums.ScaleType;

public final class Transforms {

	private Transforms() {
	}

	/**
	 * The scale type by which a column with this header is standardized: a header that is a scale
	 * type gives itself, every other header counts as METRIC.
	 */
	public static ScaleType squared(Object columnHeader) {
		return columnHeader instanceof ScaleType type ? type : ScaleType.METRIC;
	}
}
