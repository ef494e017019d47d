package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * One plot (line, series or bars) of a stored chart, with its points.
 */
@Data
public class StoredChartPlot implements HumanReadableSettingsProvider {
    private String type;
    private String legendLabel;
    private String color;
    private StoredChartPoint[] points;
    private StoredCategoryPoint[] categoryPoints;
}
