/*
 * Stores an incidence matrix from a report, with row and column headers as paired label and id
 * arrays and the values in one flat array.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Incidence matrix element within a report.
 */
@Data
public class StoredIncidenceMatrix  implements HumanReadableSettingsProvider {

    /**
     * A primitive int, so unlike the boxed counts below it is never null.
     */
    private int index;
    private String name;
    private String nameInNavigation;
    private String[] rowHeaderLabels;
    private String[] rowHeaderIds;
    private String[] columnHeaderLabels;
    private String[] columnHeaderIds;
    private Integer columns;
    private Integer rows;

    private Integer[] values;

    private StoredRenderingHint[] renderingStyles;
}
