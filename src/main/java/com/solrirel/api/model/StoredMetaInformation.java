/*
 * Holds a stored reliability value and a weighting mode, and Lombok's @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.solrirel.api.model;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.MeasurementModelWeightingMode;

import lombok.Data;

@Data
public class StoredMetaInformation implements HumanReadableSettingsProvider {
    private Double reliability;
    private MeasurementModelWeightingMode measurementModelWeightingMode;

}
