package com.solrirel.ui.charts;

import com.solrirel.api.enums.LineStyle;

import lombok.Data;

@Data
public class ChartLine {
	private double width;
	private String color;
	private LineStyle lineStyle;
	private boolean showSymbols;
}
