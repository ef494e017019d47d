/*
 * Holds one node's stored state (identity, shape, position and size, text, styling, label, meta
 * information and measurement values) as a plain data object with no logic of its own.
 */
package com.solrirel.api.model;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.IndicatorAlignment;
import com.solrirel.api.enums.IndicatorSortOrder;
import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;

import java.util.UUID;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, so equality
 * compares all values, id included.
 */
@Data
public class StoredNode implements HumanReadableSettingsProvider {
    private UUID id;
    private ModelType modelType;
    private ModelType.NodeShape shape;
    private double x, y, width, height;
    private String caption, description;
    private boolean folded;
    private IndicatorAlignment indicatorAlignment;
    private IndicatorSortOrder indicatorSortOrder;
    /**
     * Boxed Integer and Boolean fields stay null when unset, while the primitive double and
     * boolean fields default to 0 and false.
     */
    private Integer margin;
    private Point externalLabelPosition;
    private String backgroundColor, innerTextColor, borderColor;
    private Integer fontSize, borderWidth;
    private Boolean fontItalic, fontBold, fontUnderlined;
    private StoredNodeLabel storedNodeLabel;
    private StoredMetaInformation storedMetaInformation;
    private MeasurementModelType measurementModelType;

    /**
     * These values are kept as strings, so this class neither parses nor validates them.
     */
    private String indicator;
    private String variance;
    private String startValue;
    private Boolean varianceEqualForAllGroups;

    /**
     * The mean fields follow the same value, start value and equal-for-all-groups layout as the
     * variance fields above.
     */
    private String mean;
    private String meanStartValue;
    private Boolean meanEqualForAllGroups;
}
