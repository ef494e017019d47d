package com.solrirel.ui.charts;

import com.solrirel.api.enums.DotType;
import com.solrirel.api.enums.LineStyle;

import java.util.Map;
import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * The preference keys of one chart group, each with the function that reads its current value
 * from a chart.
 */
@Getter
@Builder
public class ChartPreferenceConfiguration {
	@Singular
	private final Map<String, Function<ChartData, Number>> numberSuppliers;
	@Singular
	private final Map<String, Function<ChartData, String>> colorSuppliers;
	@Singular
	private final Map<String, Function<ChartData, LineStyle>> lineStyleSuppliers;
	@Singular
	private final Map<String, Function<ChartData, Boolean>> booleanSuppliers;
	@Singular
	private final Map<String, Function<ChartData, DotType>> dotTypeSuppliers;
}
