/*
 * Scale levels of data, with a short tag for model display, a translated description, a subset
 * list for indicators and a case-insensitive name lookup.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.Messages;

public enum ScaleType implements HumanReadableSettingsProvider {
	METRIC, BINARY, ORDINAL, CATEGORICAL, MIXED, NONE;

	/**
	 * MIXED has no case, so asking it for a tag throws IllegalArgumentException.
	 */
	public String getLetterToDisplayInModel() {
		switch (this) {
			case BINARY:
				return "0|1";
			case CATEGORICAL:
				return "CAT";
			case METRIC:
				return "MET";
			case ORDINAL:
				return "ORD";
			case NONE:
				return "TEXT";
		}
		throw new IllegalArgumentException();
	}

	public String getDescription() {
		switch (this) {
			case BINARY:
				return Messages.Scaletype_binary.translation();
			case CATEGORICAL:
				return Messages.Scaletype_categorical.translation();
			case METRIC:
				return Messages.Scaletype_metric.translation();
			case ORDINAL:
				return Messages.Scaletype_ordinal.translation();
			case NONE:
				return Messages.Scaletype_none.translation();
			case MIXED:
				return Messages.PathModelEditor_mixed.translation();
		}
		return "";
	}

	/**
	 * Leaves out MIXED and puts NONE first; a new array is built on each call, so callers may
	 * change it freely.
	 */
	public static ScaleType[] forIndicatorScale() {
		return new ScaleType[] { NONE, METRIC, BINARY, ORDINAL, CATEGORICAL };
	}

	/**
	 * Matches ignoring case, so "metric" yields METRIC; an unknown or null name returns null.
	 */
	public static ScaleType findByName(String name) {
		for (ScaleType scaleType : values())
			if (scaleType.name().equalsIgnoreCase(name)) {
				return scaleType;
			}
		return null;
	}

}
