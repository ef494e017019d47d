package com.solrirel.ui.charts;

import com.solrirel.api.enums.DotType;

import lombok.Data;

@Data
public class ScatterSeries {
	private DotType dotType;
	private double dotSize;
	private String dotColor;
}
