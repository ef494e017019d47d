/*
 * Holds a stored chart's settings as a Lombok data object covering naming, display flags, the two
 * axes and the plots to draw.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class StoredChart implements HumanReadableSettingsProvider {
    private int index;
    private String name;
    private String nameInNavigation;
    private String chartGroup;
    
    /**
     * Boxed Booleans stay null when unset, which differs from false.
     */
    private Boolean moveNegativeYValuesToZero;
    private Boolean showHorizontalGridLines;
    private Boolean showVerticalGridLines;
    private Boolean showHorizontalZeroLine;
    private Boolean showVerticalZeroLine;
    private Boolean showLegend;
    private Boolean showProperties;
    private String hint;

    private StoredChartAxis xAxis;
    private StoredChartAxis yAxis;

    private StoredChartPlot[] plots;
   
}
