package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Axis of a stored chart.
 */
@Data
public class StoredChartAxis implements HumanReadableSettingsProvider {
    private String label;
    private Double lowerBound;
    private Double upperBound;
    private Boolean showTickMarks;
    private Boolean showTickLabels;
    private Double tickLabelRotation;
}
