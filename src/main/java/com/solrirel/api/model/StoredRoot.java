package com.solrirel.api.model;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.IndicatorComparator;
import com.solrirel.api.enums.IndicatorFilter;
import com.solrirel.api.enums.ThemeType;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Das Root-Objekt des gespeicherten Modells
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class StoredRoot implements HumanReadableSettingsProvider
{
    /**
     * Art des PLS-Editors
     */
    private EditorType editorType;

    /**
     * Interne Version
     */
    private Double version;

    /**
     * Referenz auf die zugehörige Daten-Datei
     */
    private String dataFileId;

    /**
     * Zoom-Level im Editor
     */
    private Double zoom;

    /**
     * Rastergröße
     */
    private Integer gridSize;

    /**
     * Raster einblenden
     */
    private Boolean showGrid;

    /**
     * Hervorhebung markieren
     */
    private Boolean showSpecialMarkers;

    /**
     * An Raster einrasten
     */
    private Boolean snapToGrid;

    /**
     * Hintergrundfarbe
     */
    private String backgroundColor;

    /**
     * Farbschema
     */
    private ThemeType themeType;

    /**
     * Sortierreihenfolge der Indikatoren
     */
    private IndicatorComparator indicatorSortOrder;

    /**
     * Filter der Indikatoren
     */
    private IndicatorFilter indicatorFilter;

    /**
     * Liste der Knoten
     */
    private List<StoredNode> nodes = new ArrayList<>();

    /**
     * Liste der Verbindungen
     */
    private List<StoredConnection> connections = new ArrayList<>();

    /**
     * Modellname, wie er im Report angezeigt werden soll
     */
    private String nameInReport;

}
