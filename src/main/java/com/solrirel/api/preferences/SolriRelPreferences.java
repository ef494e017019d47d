/*
 * Holds the application's user settings as nullable boxed fields with Lombok-generated accessors,
 * so a freshly loaded instance may lack any value. ensureDefaultsAreNonNull fills most fields with
 * defaults and repairs the value maps inside each stored chart preference. Callers should run it
 * after loading and before reading values: getZoomLevel unboxes Double fields and would throw
 * NullPointerException on null, and updateChartPreferences writes into a map that only that method
 * guarantees exists. Zoom levels are read and written through ZoomSetting, which maps each
 * constant to one of three fields, and getUsedFontFamily resolves the stored font against the
 * theme's shipped font.
 */
package com.solrirel.api.preferences;

import com.solrirel.api.enums.ChartGroup;
import com.solrirel.api.enums.GraphicExportFormat;
import com.solrirel.api.enums.IndicatorFilter;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.TelemetryConsent;
import com.solrirel.api.enums.Theme;
import com.solrirel.common.SettingsDefaults;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.ui.KeyboardLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.scene.text.Font;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, and these
 * accessors are the only way other code reads or writes the settings.
 */
@Data
public class SolriRelPreferences implements HumanReadableSettingsProvider {

    public static final int DEFAULT_CHART_WIDTH = 1024;
    public static final int DEFAULT_CHART_HEIGHT = 768;
    public static final String DEFAULT_CHART_BACKGROUND_COLOR = "#FFFFFF";
    public static final String DEFAULT_GRAPH_BACKGROUND_COLOR = "#FFFFFF";

    /**
     * Boxed types let a missing entry stay null until ensureDefaultsAreNonNull replaces it, rather
     * than silently taking a primitive zero or false.
     */
    private Integer maxNumberOfProcessorsForParallelProcessing;
    private NumberLocale numberLocale;
    private Integer fractionDigits;
    private Integer chartWidth;
    private Integer chartHeight;
    private String chartBackgroundColor;

    private Boolean highlightKeyboardFocus;

    private Boolean overrideGraphExportBackgroundColor;
    private String graphExportBackgroundColor;
    private Boolean chartSaveToFile;
    private GraphicExportFormat graphicExportFormat;
    private Boolean graphExportHideComments;
    private Boolean graphExportSaveToFile;
    private Boolean openExportResults;
    private Boolean sortIndicatorsAlphabetically;
    private Boolean versionWarningOnSave;
    private String workspaceLocations;
    private SupportedLocale language;
    private Boolean excludeLargeMatrices;
    private Boolean excelExportRenderGraphs;
    private Boolean excelExportRenderPlainLayout;
    private Boolean excelExportRenderModelImage;
    private String workspace;

    /**
     * Although deprecated, it is still given a default of SHOW_ALL, so existing code reading it
     * never sees null after defaults are applied.
     */
    @Deprecated
    private IndicatorFilter filterIndicators;

    // Proxy Preferences
    private Boolean proxyServerEnabled;
    private String proxyServerName;
    private String proxyServerPort;
    private String proxyServerUsername;
    private String proxyServerPassword;

    private Boolean lastLicensingActionWasSuccessful;
    private KeyboardLayout keyboardLayout;

    private LicenseProvider licenseProvider;
    private String licenseServer;

    private Double dividerPositionReportEditor;
    private Double dividerPositionModelEditor;
    private Double dividerPositionProjectExplorer;
    private Double dividerPositionDatafileEditor;
    private Double dividerPositionCompareEditor;

    private Long lastUpdateCheck;
    private Double algorithmDialogWidth;
    private Double algorithmDialogHeight;
    private Double projectExplorerLeftWidth;
    private Double nodeDialogScreenX;
    private Double nodeDialogScreenY;


    private String latestDirectoryForImageImport;
    private String latestDirectoryForDatafileImport;
    private String latestDirectoryForProjectImport;
    private String latestDirectoryForAmosImport;
    private String latestDirectoryForReportExport;
    private String latestDirectoryForProjectExport;
    private String latestDirectoryForImageExport;
    private String latestDirectoryForCsvExport;
    private Boolean flippedApplicationOrientation;
    private Double zoomForMatrixInReport;
    private Double zoomForMatrixInComparePanel1;
    private Double zoomForMatrixInComparePanel2;
    /**
     * Keyed by ChartGroup.name() as written by updateChartPreferences, so a key is a plain string
     * and not the enum constant itself.
     */
    private Map<String, ChartPreferences> chartPreferences;

    private Boolean openReportFromCalculationDialog;
    private Boolean rerunAlgorithmAutomatically;

    private Theme theme;
    private String defaultFont;
    private Long lastLicenseExpiresSoonNotification;
    private TelemetryConsent telemetryConsent;



    /**
     * Replaces any previous entry for the same group; throws NullPointerException if the map is
     * still null, as it can be before ensureDefaultsAreNonNull has run.
     */
    public void updateChartPreferences(ChartGroup group, ChartPreferences value) {
        this.chartPreferences.put(group.name(), value);
    }

    /**
     * Idempotent: each assignment keeps an existing non-null value and only fills gaps, so calling
     * it twice changes nothing the second time except where a default is itself null.
     */
    public void ensureDefaultsAreNonNull(){
        maxNumberOfProcessorsForParallelProcessing = nullsafe(maxNumberOfProcessorsForParallelProcessing, SettingsDefaults.defaultMaxNumberOfProcessors());
        // The map must exist before the loop below iterates it and before updateChartPreferences
        // writes into it.
        chartPreferences = nullsafe(chartPreferences, new HashMap<>());
        // Each stored ChartPreferences may itself come back with null value maps, so all five are
        // replaced with empty maps to let readers look up keys without null checks.
        for (var value: chartPreferences.values()) {
            value.setBooleanValues(value.getBooleanValues()!=null?value.getBooleanValues():new HashMap<>());
            value.setDotTypeValues(value.getDotTypeValues()!=null?value.getDotTypeValues():new HashMap<>());
            value.setDoubleValues(value.getDoubleValues()!=null?value.getDoubleValues():new HashMap<>());
            value.setStringValues(value.getStringValues()!=null?value.getStringValues():new HashMap<>());
            value.setLineStyleValues(value.getLineStyleValues()!=null?value.getLineStyleValues():new HashMap<>());
        }
        numberLocale = nullsafe(numberLocale, NumberLocale.EN);
        fractionDigits = nullsafe(fractionDigits, 3);
        chartWidth = nullsafe(chartWidth, DEFAULT_CHART_WIDTH);
        chartHeight = nullsafe(chartHeight, DEFAULT_CHART_HEIGHT);
        chartBackgroundColor = nullsafe(chartBackgroundColor, DEFAULT_CHART_BACKGROUND_COLOR);
        overrideGraphExportBackgroundColor = nullsafe(overrideGraphExportBackgroundColor, false);
        highlightKeyboardFocus = nullsafe(highlightKeyboardFocus, false);
        graphExportBackgroundColor = nullsafe(graphExportBackgroundColor, DEFAULT_GRAPH_BACKGROUND_COLOR);
        chartSaveToFile = nullsafe(chartSaveToFile, false);
        graphicExportFormat = nullsafe(graphicExportFormat, GraphicExportFormat.PNG);
        graphExportHideComments = nullsafe(graphExportHideComments, true);
        graphExportSaveToFile = nullsafe(graphExportSaveToFile, false);
        openExportResults = nullsafe(openExportResults, true);
        sortIndicatorsAlphabetically = nullsafe(sortIndicatorsAlphabetically, true);
        versionWarningOnSave = nullsafe(versionWarningOnSave, true);
        workspaceLocations = nullsafe(workspaceLocations, "");
        language = nullsafe(language, SupportedLocale.ENGLISH);
        excludeLargeMatrices = nullsafe(excludeLargeMatrices, false);
        excelExportRenderGraphs = nullsafe(excelExportRenderGraphs, false);
        excelExportRenderModelImage = nullsafe(excelExportRenderModelImage, true);
        excelExportRenderPlainLayout = nullsafe(excelExportRenderPlainLayout, false);
        workspace = nullsafe(workspace, "");
        filterIndicators = nullsafe(filterIndicators, IndicatorFilter.SHOW_ALL);
        proxyServerEnabled = nullsafe(proxyServerEnabled, false);
        proxyServerName = nullsafe(proxyServerName, "");
        proxyServerPort = nullsafe(proxyServerPort, "");
        proxyServerUsername = nullsafe(proxyServerUsername, "");
        proxyServerPassword = nullsafe(proxyServerPassword, "");
        lastLicensingActionWasSuccessful = nullsafe(lastLicensingActionWasSuccessful, false);
        // A missing timestamp is set to the current time, so a first run counts as having just
        // checked rather than as never having checked.
        lastUpdateCheck = nullsafe(lastUpdateCheck, System.currentTimeMillis());
        algorithmDialogWidth = nullsafe(algorithmDialogWidth, -1d);
        algorithmDialogHeight = nullsafe(algorithmDialogHeight, -1d);
        projectExplorerLeftWidth = nullsafe(projectExplorerLeftWidth, 350d);
        keyboardLayout = nullsafe(keyboardLayout, KeyboardLayout.QUERTY);
        flippedApplicationOrientation = nullsafe(flippedApplicationOrientation, false);
        dividerPositionReportEditor = nullsafe(dividerPositionReportEditor, 450d);
        dividerPositionModelEditor = nullsafe(dividerPositionModelEditor, 450d);
        dividerPositionProjectExplorer = nullsafe(dividerPositionProjectExplorer, 450d);
        dividerPositionDatafileEditor = nullsafe(dividerPositionDatafileEditor, 450d);
        dividerPositionCompareEditor = nullsafe(dividerPositionCompareEditor, 450d);
        zoomForMatrixInReport = nullsafe(zoomForMatrixInReport, 100d);
        zoomForMatrixInComparePanel1 = nullsafe(zoomForMatrixInComparePanel1, 100d);
        zoomForMatrixInComparePanel2 = nullsafe(zoomForMatrixInComparePanel2, 100d);
        licenseProvider = nullsafe(licenseProvider, LicenseProvider.NONE);
        licenseServer = nullsafe(licenseServer, "");
        openReportFromCalculationDialog = nullsafe(openReportFromCalculationDialog, true);
        rerunAlgorithmAutomatically = nullsafe(rerunAlgorithmAutomatically, false);
        theme = nullsafe(theme, Theme.LIGHT);
        // Takes the family of JavaFX's default font when one exists; if Font.getDefault() returns
        // null the fallback is null and defaultFont stays null, which getUsedFontFamily handles.
        defaultFont = nullsafe(defaultFont, Optional.ofNullable(Font.getDefault()).map(Font::getFamily).orElse(null));
        // Zero is the epoch in milliseconds, so any real timestamp compares as later than this
        // default.
        lastLicenseExpiresSoonNotification = nullsafe(lastLicenseExpiresSoonNotification, 0L);
        telemetryConsent = nullsafe(telemetryConsent, TelemetryConsent.NOT_ASKED);

    }

    /**
     * The fallback argument is evaluated before the call even when value is non-null, so new
     * HashMap, System.currentTimeMillis and Font.getDefault in the calls above run every time.
     */
    private <E> E nullsafe(E value, E fallback){
        return value != null ? value : fallback;
    }

    /**
     * Returns a primitive, so the Double field is unboxed and throws NullPointerException if
     * ensureDefaultsAreNonNull has not filled it.
     */
    public double getZoomLevel(ZoomSetting setting) {
        return switch (setting) {
            case MATRIX_IN_REPORT -> zoomForMatrixInReport;
            case MATRIX_IN_COMPARE_PANEL_1 -> zoomForMatrixInComparePanel1;
            case MATRIX_IN_COMPARE_PANEL_2 -> zoomForMatrixInComparePanel2;
            // A null setting throws NullPointerException at the switch itself; this branch throws
            // only for a constant that has no case of its own.
            default -> throw new IllegalArgumentException("Unexpected value: " + setting);
        };
    }

    /**
     * Writes only the chosen field; no range is checked, so any double, including zero or
     * negative, is stored as given.
     */
    public void setZoomLevel(ZoomSetting setting, double zoomLevel) {
        switch (setting) {
            case MATRIX_IN_REPORT -> zoomForMatrixInReport = zoomLevel;
            case MATRIX_IN_COMPARE_PANEL_1 -> zoomForMatrixInComparePanel1 = zoomLevel;
            case MATRIX_IN_COMPARE_PANEL_2 -> zoomForMatrixInComparePanel2 = zoomLevel;
            default -> throw new IllegalArgumentException("Unexpected value: " + setting);
        }
    }

    /**
     * One constant per zoom field; adding a constant without a case in both switches makes
     * getZoomLevel and setZoomLevel throw IllegalArgumentException for it.
     */
    public enum ZoomSetting {
        MATRIX_IN_REPORT,
        MATRIX_IN_COMPARE_PANEL_1,
        MATRIX_IN_COMPARE_PANEL_2,
    }

    /**
     * Falls back to the shipped font both when defaultFont is null and when it equals the shipped
     * font's key, compared ignoring case; for example a stored value equal to that key but in
     * upper case still returns Theme.SHIPPED_FONT.getValue(), while any other name is returned
     * unchanged.
     */
    public String getUsedFontFamily() {
        if(defaultFont != null && !Theme.SHIPPED_FONT.getKey().equalsIgnoreCase(defaultFont)) {
            return defaultFont;
        } else {
            return Theme.SHIPPED_FONT.getValue();
        }
    }
}
