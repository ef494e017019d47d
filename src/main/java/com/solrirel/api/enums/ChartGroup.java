/*
 * Builds one ChartPreferenceConfiguration per chart kind, mapping string preference keys to
 * suppliers that read values from the data object passed to them. Each constant calls a private
 * factory, which starts a builder, adds axis keys and then series keys per plot index before
 * building. The add helpers form keys from a series prefix, the plot index and a property name,
 * and their lambdas cast the plot at that index to the expected series type. The plot order in the
 * data must therefore match the order in which the factory registers series. The constant name is
 * the transportable string.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.ui.charts.AreaSeries;
import com.solrirel.ui.charts.BarSeries;
import com.solrirel.ui.charts.ChartAxis;
import com.solrirel.ui.charts.ChartLine;
import com.solrirel.ui.charts.ChartPreferenceConfiguration;
import com.solrirel.ui.charts.ChartPreferenceConfiguration.ChartPreferenceConfigurationBuilder;
import com.solrirel.ui.charts.ScatterSeries;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@Getter
public enum ChartGroup implements HumanReadableSettingsProvider
{
	/**
	 * Each config is built eagerly when the enum class initialises, by static factories that read
	 * no enum state.
	 */
	HISTOGRAM(histogramConfig()),
	NCA(ncaConfig()),
	BARCHART(barchartConfig()),
	IPMA(ipmaConfig()),
	/**
	 * The argument is the number of line series registered, at indices 0 to n-1, so SLOPE_3WAY
	 * expects a third ChartLine at plot index 2.
	 */
	SLOPE_2WAY(slopeConfig(2)),
	SLOPE_3WAY(slopeConfig(3)),
	X_VS_Y(xVsYConfig()),
	QQ(qqConfig()),
	ROC(rocConfig()),
	CUTOFFPLOT(cutoffConfig(3));

	/**
	 * Set once by the Lombok-generated constructor and read through the generated getConfig.
	 */
	private ChartPreferenceConfiguration config;
	
	/**
	 * Passes false for x minor ticks, so the key set has no X_AXIS_SHOW_MINOR_TICK_MARKS. The data
	 * must hold a BarSeries at plot 0 and an AreaSeries at plot 1.
	 */
	private static ChartPreferenceConfiguration histogramConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, false, true);
		addBarProperties(builder, 0);
		addAreaProperties(builder, 1);
		return builder.build();
	}
	
	/**
	 * Expects two ChartLine plots at indices 0 and 1 and registers the same keys as rocConfig.
	 */
	private static ChartPreferenceConfiguration qqConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		addLineProperties(builder, 0);
		addLineProperties(builder, 1);
		return builder.build();
	}
	
	/**
	 * Registers one scatter series at index 0, the same keys as ipmaConfig.
	 */
	private static ChartPreferenceConfiguration xVsYConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		addScatterProperties(builder, 0);
		return builder.build();
	}
	
	/**
	 * Expects areas at plots 0 and 1 and a scatter at plot 2, which gives AREA_0_, AREA_1_ and
	 * SCATTER_2_ keys.
	 */
	private static ChartPreferenceConfiguration ncaConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		addAreaProperties(builder, 0);
		addAreaProperties(builder, 1);
		addScatterProperties(builder, 2);
		return builder.build();
	}
	
	private static ChartPreferenceConfiguration barchartConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, false, true);
		addBarProperties(builder, 0);
		return builder.build();
	}
	
	private static ChartPreferenceConfiguration ipmaConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		addScatterProperties(builder, 0);
		return builder.build();
	}
	
	/**
	 * With lineCount 2 this gives 8 axis keys plus 4 keys for each of LINE_0_ and LINE_1_, 16 keys
	 * in all.
	 */
	private static ChartPreferenceConfiguration slopeConfig(int lineCount)
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		for (int index = 0; index < lineCount; index++) addLineProperties(builder, index);
		return builder.build();
	}
	
	private static ChartPreferenceConfiguration rocConfig()
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		addLineProperties(builder, 0);
		addLineProperties(builder, 1);
		return builder.build();
	}
	
	private static ChartPreferenceConfiguration cutoffConfig(int lineCount)
	{
		ChartPreferenceConfigurationBuilder builder = ChartPreferenceConfiguration.builder();
		addAxisProperties(builder, true, true);
		for (int index = 0; index < lineCount; index++) addLineProperties(builder, index);
		return builder.build();
	}
	
	/**
	 * Registers four keys per line. The suppliers are lazy, so the list lookup and the ChartLine
	 * cast run only when a value is read. At that point a plot of another type at this index fails
	 * with ClassCastException.
	 */
	private static void addLineProperties(ChartPreferenceConfigurationBuilder builder, int index)
	{
		// For index 1 the keys become LINE_1_WIDTH, LINE_1_COLOR, LINE_1_LINESTYLE and
		// LINE_1_SHOW_SYMBOLS.
		String prefix = "LINE_" + index + "_";
		builder.numberSupplier(prefix + "WIDTH", data -> ((ChartLine) data.getPlots().get(index)).getWidth());
		builder.colorSupplier(prefix + "COLOR", data -> ((ChartLine) data.getPlots().get(index)).getColor());
		builder.lineStyleSupplier(prefix + "LINESTYLE", data -> ((ChartLine) data.getPlots().get(index)).getLineStyle());
		builder.booleanSupplier(prefix + "SHOW_SYMBOLS", data -> ((ChartLine) data.getPlots().get(index)).isShowSymbols());
	}
	
	/**
	 * Registers three keys per scatter series, under a prefix such as SCATTER_2_ for index 2.
	 */
	private static void addScatterProperties(ChartPreferenceConfigurationBuilder builder, int index)
	{
		String prefix = "SCATTER_" + index + "_";
		builder.dotTypeSupplier(prefix + "DOT_TYPE", data -> ((ScatterSeries) data.getPlots().get(index)).getDotType());
		builder.numberSupplier(prefix + "DOT_SIZE", data -> ((ScatterSeries) data.getPlots().get(index)).getDotSize());
		builder.colorSupplier(prefix + "DOT_COLOR", data -> ((ScatterSeries) data.getPlots().get(index)).getDotColor());
	}
	
	private static void addAreaProperties(ChartPreferenceConfigurationBuilder builder, int index)
	{
		String prefix = "AREA_" + index + "_";
		builder.numberSupplier(prefix + "STROKE_WIDTH", data -> ((AreaSeries) data.getPlots().get(index)).getStrokeWidth());
		builder.colorSupplier(prefix + "STROKE_COLOR", data -> ((AreaSeries) data.getPlots().get(index)).getStrokeColor());
		builder.colorSupplier(prefix + "FILL_COLOR", data -> ((AreaSeries) data.getPlots().get(index)).getFillColor());
	}
	
	/**
	 * Registers four keys per bar series: two colors and two gap numbers.
	 */
	private static void addBarProperties(ChartPreferenceConfigurationBuilder builder, int index)
	{
		String prefix = "BAR_" + index + "_";
		builder.colorSupplier(prefix + "COLOR", data -> ((BarSeries) data.getPlots().get(index)).getColor());
		builder.colorSupplier(prefix + "BELOW_TRESHOLD_COLOR", data -> ((BarSeries) data.getPlots().get(index)).getBelowThresholdColor());
		builder.numberSupplier(prefix + "BAR_GAP", data -> ((BarSeries) data.getPlots().get(index)).getBarGap());
		builder.numberSupplier(prefix + "CATEGORY_GAP", data -> ((BarSeries) data.getPlots().get(index)).getCategoryGap());
	}
	
	/**
	 * Registers three keys per axis; the minor-tick key is added only when its flag is true. Only
	 * the minor-tick suppliers cast the axis to ChartAxis. Histogram and barchart pass false for x
	 * and get seven axis keys; every other factory passes true twice and gets eight.
	 */
	private static void addAxisProperties(ChartPreferenceConfigurationBuilder builder, boolean showXMinorTicks, boolean showYMinorTicks)
	{
		builder.booleanSupplier("X_AXIS_SHOW_TICK_MARKS", data -> data.getXAxis().isShowTickMarks());
		builder.booleanSupplier("X_AXIS_SHOW_TICK_LABELS", data -> data.getXAxis().isShowTickLabels());
		builder.numberSupplier("X_AXIS_TICK_LABEL_ROTATION", data -> data.getXAxis().getTickLabelRotation());
		
		if (showXMinorTicks) builder.booleanSupplier("X_AXIS_SHOW_MINOR_TICK_MARKS", data -> ((ChartAxis) data.getXAxis()).isShowMinorTickMarks());

		builder.booleanSupplier("Y_AXIS_SHOW_TICK_MARKS", data -> data.getYAxis().isShowTickMarks());
		builder.booleanSupplier("Y_AXIS_SHOW_TICK_LABELS", data -> data.getYAxis().isShowTickLabels());
		builder.numberSupplier("Y_AXIS_TICK_LABEL_ROTATION", data -> data.getYAxis().getTickLabelRotation());
		
		if (showYMinorTicks) builder.booleanSupplier("Y_AXIS_SHOW_MINOR_TICK_MARKS", data -> ((ChartAxis) data.getYAxis()).isShowMinorTickMarks());
	}

	/**
	 * fromTransportableString reverses this form.
	 */
	@Override
	public String toTransportableString()
	{
		return name();
	}

	/**
	 * Returns null for null, empty or whitespace-only input and for any unknown name. Matching
	 * ignores case but does not trim, so "qq" gives QQ while " QQ" gives null.
	 */
	public static ChartGroup fromTransportableString(String s)
	{
		if (StringUtils.isBlank(s)) return null;
		for (ChartGroup element : ChartGroup.values())
		{
			if (element.name().equalsIgnoreCase(s)) return element;
		}

		return null;
	}
}
