package com.solrirel.ui.charts;

import lombok.Data;

@Data
public class ChartAxis {
	private boolean showTickMarks;
	private boolean showTickLabels;
	private boolean showMinorTickMarks;
	private double tickLabelRotation;
}
