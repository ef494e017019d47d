/*
 * Holds one stored chart point, with its x and y coordinates and display settings; Lombok @Data
 * generates the accessors.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Point entry of a chart.
 */
@Data
public class StoredChartPoint  implements HumanReadableSettingsProvider {

    /**
     * Boxed types here and below can be left unset as null.
     */
    private Double x;
    private Double y;

    private String legendLabel;
    private String dotType;

    private String color;

    private Boolean visible;

}
