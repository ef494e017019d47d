package com.solrirel.ui.charts;

import java.util.List;

import lombok.Data;

/**
 * What a chart shows: its plots (lines, series) and its two axes.
 */
@Data
public class ChartData {
	private List<Object> plots;
	private ChartAxis xAxis;
	private ChartAxis yAxis;
}
