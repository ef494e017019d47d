package com.solrirel.math.matrix.floatinglicense;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * How a report table shows one cell: plain, hidden, or marked with a significance result.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CellStyle {

	private static final CellStyle EMPTY = new CellStyle(null, false);
	private static final CellStyle HIDDEN = new CellStyle(null, true);

	private final SignificanceResult significance;
	private final boolean hidden;

	public static CellStyle empty() {
		return EMPTY;
	}

	public static CellStyle hidden() {
		return HIDDEN;
	}

	public static CellStyle of(SignificanceResult significance) {
		return new CellStyle(significance, false);
	}
}
