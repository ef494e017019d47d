package com.solrirel.math.matrix.floatinglicense;

import lombok.Getter;

/**
 * The verdict a {@link CellEvaluator} gives a report cell; the table colours the cell by it, and
 * HIDDEN keeps the value out of sight.
 */
@Getter
public enum SignificanceResult {
	GOOD, BAD, GREATER, LESS, HIDDEN(Visibility.HIDDEN);

	public enum Visibility {
		VISIBLE, HIDDEN
	}

	private final Visibility visibility;

	SignificanceResult() {
		this(Visibility.VISIBLE);
	}

	SignificanceResult(Visibility visibility) {
		this.visibility = visibility;
	}
}
