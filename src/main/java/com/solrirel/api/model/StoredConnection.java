/*
 * Holds the stored form of one connection: source and target ids, line and routing style, end
 * decorations, bend-point offsets, label position, colors, font settings, a nested label and model
 * values. Lombok generates the accessors, equals, hashCode, toString and both constructors, and
 * the all-arguments constructor takes the fields in declaration order.
 */
package com.solrirel.api.model;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.Decoration;
import com.solrirel.api.enums.GenericIndicatorApproach;
import com.solrirel.api.enums.LineStyle;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RoutingStyle;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoredConnection implements HumanReadableSettingsProvider {
    private UUID id;
    private LineStyle lineStyle;
    private RoutingStyle routingStyle;
    private Decoration sourceDecoration;
    private Decoration targetDecoration;
    private UUID sourceId;
    private UUID targetId;
    private List<Point> bendpointOffsets;
    private Point externalLabelPosition;
    private String backgroundColor;
    private String innerTextColor;
    private String borderColor;
    private Integer fontSize;
    private Integer borderWidth;
    private Boolean fontItalic;
    private Boolean fontBold;
    private ModelType modelType;
    /**
     * The generated equals falls back on this class's inherited identity equals, so two
     * connections holding equal-looking but separate label objects compare unequal.
     */
    private StoredConnectionLabel storedConnectionLabel;
    private String constraint;
    private Boolean equalForAllGroups;
    private String startValue;
    private GenericIndicatorApproach genericIndicatorApproach;
}
