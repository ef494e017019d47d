package com.solrirel.ui.charts;

import com.solrirel.api.report.StoredChart;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.ChartDescriptor;

import java.util.List;

import lombok.Data;

/**
 * What a chart shows: its plots (lines, series) and its two axes; in a report section, the stored
 * chart (points, axis titles, legend) that the report view draws.
 */
@Data
public class ChartData implements ChartDescriptor {
	private List<Object> plots;
	private ChartAxis xAxis;
	private ChartAxis yAxis;
	private StoredChart chart;

	@Override
	public ITranslationKey getReportTitle() {
		return chart != null ? Messages.UNTRANSLATED(chart.getName()) : null;
	}
}
