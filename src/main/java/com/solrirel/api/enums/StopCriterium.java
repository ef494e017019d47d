/*
 * Convergence tolerances from 10⁻¹ to 10⁻⁹, each storing its exponent and a display label;
 * getAccuracy turns the exponent into the tolerance and getByValue looks one up with a default.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.Messages;

import java.util.Arrays;

public enum StopCriterium implements HumanReadableSettingsProvider {
	/**
	 * The translated words are appended once, during class initialization, so these labels don't
	 * follow later changes to translations.
	 */
	TEN_HIGH_MINUS_1(1, "10⁻¹ (" + Messages.common_inaccurate.translation() + ")"),
	TEN_HIGH_MINUS_2(2, "10⁻²"),
	TEN_HIGH_MINUS_3(3, "10⁻³"),
	TEN_HIGH_MINUS_4(4, "10⁻⁴"),
	TEN_HIGH_MINUS_5(5, "10⁻⁵ (" + Messages.common_accurate.translation() + ")"),
	TEN_HIGH_MINUS_6(6, "10⁻⁶"),
	TEN_HIGH_MINUS_7(7, "10⁻⁷"),
	TEN_HIGH_MINUS_8(8, "10⁻⁸"),
	TEN_HIGH_MINUS_9(9, "10⁻⁹ (" + Messages.common_very_accurate.translation() + ")");

	private final int value;
	private final String name;

	StopCriterium(int value, String name) {
		this.value = value;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Value 5 gives Math.pow(10, -5) = 0.00001.
	 */
	public double getAccuracy() {
		return Math.pow(10, -value);
	}

	/**
	 * Any exponent outside 1 to 9, such as 0 or 12, falls back to TEN_HIGH_MINUS_7.
	 */
	public static StopCriterium getByValue(int value) {
		return Arrays.stream(values())
				.filter(prec -> prec.getValue() == value)
				.findFirst()
				.orElse(TEN_HIGH_MINUS_7);
	}
}
