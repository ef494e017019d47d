package com.solrirel.math.utils;

import java.util.List;
import java.util.Objects;

/**
 * A header list "has items" when at least one header is set; a side without headers holds nulls.
 */
public final class ListChecks {

	private ListChecks() {
	}

	public static boolean hasItems(List<?> list) {
		return list != null && list.stream().anyMatch(Objects::nonNull);
	}
}
