/*
 * Enumerates comparison operators, each with a flag for whether it takes a range, and maps each to
 * a translated label that getDescription and toString both return. migrateFrom converts the legacy
 * settings enum by constant name.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum Operator implements HumanReadableSettingsProvider {
	EQUALS(false), GREATER_THAN(false), LOWER_THAN(false), BETWEEN(true), NOT_BETWEEN(true), NOT_EQUAL(false);

	/**
	 * True only for BETWEEN and NOT_BETWEEN, the two operators that take a lower and an upper
	 * bound.
	 */
	private final boolean interval;

	private Operator(boolean interval) {
		this.interval = interval;
	}

	public String getDescription() {
		return getLabel().translation();
	}

	public boolean isInterval() {
		return interval;
	}

	public ITranslationKey getLabel() {
		switch (this) {
			case BETWEEN:
				return Messages.DataFileEditor_is_between;
			case EQUALS:
				return Messages.DataFileEditor_equals;
			case GREATER_THAN:
				return Messages.DataFileEditor_is_greater_than;
			case LOWER_THAN:
				return Messages.DataFileEditor_is_lower_than;
			case NOT_BETWEEN:
				return Messages.DataFileEditor_is_not_between;
			case NOT_EQUAL:
				return Messages.DataFileEditor_is_not_equal_to;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}

	/**
	 * Null input yields null; a legacy constant whose name has no match here makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static Operator migrateFrom(com.solrirel.legacy.settings.Operator legacy) {
		if (legacy != null) {
			return valueOf(legacy.name());
		}
		return null;
	}
}
