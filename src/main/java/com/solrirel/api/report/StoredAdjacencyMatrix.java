/*
 * Holds one stored adjacency matrix as a plain Lombok data object with header labels and ids,
 * dimensions, a flat array of cell values and rendering hints.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class StoredAdjacencyMatrix implements HumanReadableSettingsProvider {

    private int index;
    private String name;
    private String nameInNavigation;
    private String[] rowHeaderLabels;
    private String[] rowHeaderIds;
    private String[] columnHeaderLabels;
    private String[] columnHeaderIds;
    private Integer columns;
    private Integer rows;
    /**
     * Cells sit in one flat array beside boxed rows and columns counts, which stay null until set.
     */
    private Integer[] values;
    private StoredRenderingHint[] renderingStyles;
}
