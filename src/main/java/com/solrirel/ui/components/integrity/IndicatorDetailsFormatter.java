package com.solrirel.ui.components.integrity;

import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One line per indicator: its name, scale and the range its values are rescaled from (the scale's
 * bounds where set, else the lowest and highest value in the data).
 */
public final class IndicatorDetailsFormatter {

	private IndicatorDetailsFormatter() {
	}

	public static List<String> format(List<IndicatorDetails> indicators) {
		return indicators.stream().filter(Objects::nonNull).map(IndicatorDetailsFormatter::format).collect(Collectors.toList());
	}

	private static String format(IndicatorDetails indicator) {
		ScaleInformation scale = indicator.getScaleInformation();
		Double min = scale != null && scale.getMinValue() != null ? scale.getMinValue() : indicator.getLowestValue();
		Double max = scale != null && scale.getMaxValue() != null ? scale.getMaxValue() : indicator.getHighestValue();
		String type = scale != null && scale.getType() != null ? " " + scale.getType().getLetterToDisplayInModel() : "";
		return indicator.getName() + type + " [" + min + ", " + max + "]";
	}
}
