package com.solrirel.ui.charts;

import lombok.Data;

@Data
public class BarSeries {
	private String color;
	private String belowThresholdColor;
	private double barGap;
	private double categoryGap;
}
