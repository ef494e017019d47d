/*
 * Holds the settings for an imported data file (separator, escape sign, number locale, group
 * model, per-indicator details and correlation or covariance matrices) and answers queries over
 * the indicator array. The name and scale lookups tolerate an unset indicator array by returning
 * null or an empty array. getValidIndicators depends on isComplete and returns an empty list until
 * the settings pass it. migrateFrom copies the format fields from legacy settings but starts with
 * an empty indicator array, so a migrated object stays incomplete until indicators are assigned.
 */
package com.solrirel.api.settings;

import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.matrix.PersistableMatrix;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DataFileSettings extends AbstractSettings implements HumanReadableSettingsProvider {

    public static final double MISSING_VALUE_PLACEHOLDER = -999.0;

    private SeparatorSign separator = null;
    private String missingValue = null;
    private EscapeSign escapeSign = null;
    private NumberLocale locale = null;
    private GroupModel groupModel = new GroupModel();
    private String text = "";

    /**
     * Chooses which of the two completeness rules isComplete applies.
     */
    private boolean covarianceData;

    private IndicatorDetails[] indicators;
    private int numberOfIndicators;
    private int numberOfCases;
    private int numberOfMissingValues;
    private PersistableMatrix indicatorCorrelations;
    private PersistableMatrix indicatorCovariances;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        // Always throws, so callers cannot get a summary matrix from this class.
        throw new UnsupportedLicenseOperation();
    }

    public boolean isComplete() {
        // In covariance mode the group model is not required and indicators are not checked with
        // isOk; only presence and a non-empty array count.
        if (covarianceData) {
            return ObjectUtils.allNotNull(
                    separator, 
                    escapeSign, 
                    locale, 
                    indicatorCorrelations,
                    indicators
                ) && indicators.length > 0;
        } else {
            // The length test runs after allNotNull, so indicators is non-null there; it is also
            // what rejects an empty array, because allMatch returns true on an empty stream.
            return ObjectUtils.allNotNull(
                    separator, 
                    escapeSign, 
                    locale, 
                    groupModel, 
                    indicatorCorrelations,
                    indicators
                ) && indicators.length > 0 && Arrays.stream(indicators).allMatch(IndicatorDetails::isOk);
        }
    }

    public ScaleInformation getScaleInformation(final String indicatorName) {
        final IndicatorDetails indicator = getIndicator(indicatorName);
        // Returns null both when no indicator has the name and when the indicator has no scale
        // information.
        return indicator != null ? indicator.getScaleInformation() : null;
    }

    public boolean containsMissingValues() {
        // A count of zero, the field default, means no missing values.
        return numberOfMissingValues > 0;
    }

    public String[] getIndicatorNames() {
        if (indicators != null) {
            return Arrays.stream(indicators)
                    .map(IndicatorDetails::getName)
                    .toArray(String[]::new);
        } else {
            return new String[0];
        }
    }

    public String[] getIndicatorNames(final ScaleType type) {
        if (indicators != null) {
            // A null type argument matches nothing, since only indicators with a non-null scale
            // type pass the filter.
            return Arrays.stream(indicators)
                    .filter(details -> details.getScaleInformation() != null
                    && details.getScaleInformation().getType() != null
                    && details.getScaleInformation().getType() == type)
                    .map(IndicatorDetails::getName)
                    .toArray(String[]::new);
        } else {
            return new String[0];
        }
    }

    public IndicatorDetails getIndicator(final String indicatorName) {
        if (indicators == null) {
            return null;
        } else {
            // With duplicate names the first entry wins; indicatorName must be non-null whenever
            // the array has entries, or equals is called on null.
            return Arrays.stream(indicators)
                    .filter(details -> indicatorName.equals(details.getName()))
                    .findFirst()
                    .orElse(null);
        }
    }

    public List<IndicatorDetails> getValidIndicators() {
        if (!isComplete()) {
            return Collections.emptyList();
        }
        // Only indicators explicitly typed NONE are dropped; those without scale information are
        // kept. For example, types INTERVAL, NONE and missing information yield the first and
        // third.
        return Arrays.stream(this.indicators)
                .filter(indicator -> indicator.getScaleInformation() == null
                || indicator.getScaleInformation().getType() != ScaleType.NONE)
                .collect(Collectors.toList());
    }

    public static DataFileSettings migrateFrom(final com.solrirel.legacy.settings.DataFileSettings legacySettings) {
        final DataFileSettings newSettings = new DataFileSettings();
        // Legacy settings are always treated as raw data, not covariance data.
        newSettings.setCovarianceData(false);
        newSettings.setEscapeSign(EscapeSign.migrateFrom(legacySettings.getEscapeSign()));
        newSettings.setGroupModel(GroupModel.migrateFrom(legacySettings.getGroupModel()));
        newSettings.setLocale(NumberLocale.migrateFrom(legacySettings.getLocale()));
        newSettings.setMissingValue(legacySettings.getMissingValue());
        newSettings.setSeparator(SeparatorSign.migrateFrom(legacySettings.getSeparator()));
        newSettings.setText(legacySettings.getText());
        // An empty but non-null array keeps lookups working while isComplete stays false.
        newSettings.setIndicators(new IndicatorDetails[0]);
        return newSettings;
    }
}
