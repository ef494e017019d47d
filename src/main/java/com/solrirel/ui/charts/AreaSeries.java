package com.solrirel.ui.charts;

import lombok.Data;

@Data
public class AreaSeries {
	private double strokeWidth;
	private String strokeColor;
	private String fillColor;
}
