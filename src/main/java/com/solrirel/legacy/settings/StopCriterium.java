package com.solrirel.legacy.settings;

import java.util.Arrays;

import com.solrirel.LegacyElement;

/**
 * The different possibilities to stop the algorithm when the improvement reaches a level.
 */
public enum StopCriterium implements LegacyElement {
	
	/**
	 * value is the n in TEN_HIGH_MINUS_n, e.g. TEN_HIGH_MINUS_3 holds 3.
	 */
	TEN_HIGH_MINUS_1(1),
	TEN_HIGH_MINUS_2(2),
	TEN_HIGH_MINUS_3(3),
	TEN_HIGH_MINUS_4(4),
	TEN_HIGH_MINUS_5(5),
	TEN_HIGH_MINUS_6(6),
	TEN_HIGH_MINUS_7(7),
	TEN_HIGH_MINUS_8(8),
	TEN_HIGH_MINUS_9(9);
	
	private final int value;
	
	private StopCriterium(final int value) {
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	/**
	 * Returns the {@link StopCriterium} for a value or {@link #TEN_HIGH_MINUS_7}.
	 */
	public static StopCriterium getByValue(final int i) {
		// Values are unique, so at most one matches. Any other value, such as 0 or 12, falls back
		// to TEN_HIGH_MINUS_7.
		return Arrays
				.stream(StopCriterium.values())
				.filter(criterium -> criterium.getValue() == i)
				.findFirst()
				.orElse(TEN_HIGH_MINUS_7);
		
	}
	
}
