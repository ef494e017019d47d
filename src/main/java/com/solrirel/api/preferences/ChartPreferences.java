package com.solrirel.api.preferences;

import com.solrirel.api.enums.DotType;
import com.solrirel.api.enums.LineStyle;

import java.util.Map;

import lombok.Data;

/**
 * The chart settings of one chart group, by key and value type.
 */
@Data
public class ChartPreferences {
	private Map<ChartPreferenceKey, Boolean> booleanValues;
	private Map<ChartPreferenceKey, DotType> dotTypeValues;
	private Map<ChartPreferenceKey, Double> doubleValues;
	private Map<ChartPreferenceKey, String> stringValues;
	private Map<ChartPreferenceKey, LineStyle> lineStyleValues;
}
