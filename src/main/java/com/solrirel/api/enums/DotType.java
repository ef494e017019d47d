/*
 * Holds a JavaFX CSS template for each dot shape, with [size] and [color] placeholders that
 * getStyle fills in. Except for CIRCLE, each shape sets a zero background radius and draws an
 * -fx-shape path in a 10 by 10 box. A dot type is stored as its constant name. Reading it back
 * matches case-insensitively, returns null for blank input and CIRCLE for any other unknown name.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * CSS styles for the supported dot shapes
 *
 */
@AllArgsConstructor
public enum DotType implements HumanReadableSettingsProvider {
    /**
     * The circle has no -fx-shape; it is rounded by a background radius equal to the padding size.
     * With the backslash line joins, getStyle("red", 4) gives "-fx-background-radius: 4px;
     * -fx-padding: 4px; -fx-background-color:red;".
     */
    CIRCLE("""
            -fx-background-radius: [size]px; \
            -fx-padding: [size]px; \
            -fx-background-color:[color];"""),

    /**
     * The shape line ends right after the semicolon, so the next property follows with no space,
     * which CSS accepts.
     */
    CROSS("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M2,0 L5,4 L8,0 L10,0 L10,2 L6,5 L10,8 L10,10 L8,10 L5,6 L2,10 L0,10 L0,8 L4,5 L0,2 L0,0 Z";\
            -fx-background-color:[color];"""),

    SOLID_TRIANGLE("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M5,0 L10,8 L0,8 Z";\
            -fx-background-color:[color];"""),

    DIAMOND("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M5,0 L10,5 L5,10 L0,5 Z"; \
            -fx-background-color:[color];"""),

    HEXAGON("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M3,0 L7,0 L10,5 L7,10 L3,10 L0,5 Z"; \
            -fx-background-color:[color];"""),

    STAR("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M5,0 L6,3 L10,3 L7,6 L8,10 L5,8 L2,10 L3,6 L0,3 L4,3 Z"; \
            -fx-background-color:[color];"""),

    PLUS("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M3,0 L7,0 L7,3 L10,3 L10,7 L7,7 L7,10 L3,10 L3,7 L0,7 L0,3 L3,3 Z"; \
            -fx-background-color:[color];"""),

    PENTAGON("""
            -fx-background-radius: 0; \
            -fx-padding: [size]px; \
            -fx-background-insets: 0; \
            -fx-shape: "M5,0 L10,4 L8,10 L2,10 L0,4 Z"; \
            -fx-background-color:[color];""");

    /**
     * Set by the Lombok constructor from the text block of each constant.
     */
    private String baseStyle;

    /**
     * String.replace substitutes every occurrence of a placeholder. Size is written as a bare
     * integer ahead of "px", and color goes in as given, so a null color becomes the text "null".
     */
    public String getStyle(String color, int size) {
        return baseStyle
                .replace("[size]", size + "")
                .replace("[size]", size + "")
                .replace("[color]", color + "");
    }

    /**
     * This method is used to write the content of this class somewhere to and transport
     *
     */
    public String toTransportableString() {
        // The stored form is the constant name, so renaming a constant changes what older stored
        // strings resolve to.
        return name();
    }

    /**
     * Creates an {@link DotType} from an string which was created using
     * {@link DotType#toTransportableString()}
     * 
     * @param transportable
     * @return null if the transportable string is blank, {@link DotType#CIRCLE} if it could not be resolved!
     */
    public static DotType fromTansportableString(String transportable) {
        // Blank input gives null, but any other unmatched name gives CIRCLE: "star" resolves to
        // STAR, while "oval" resolves to CIRCLE.
        if (StringUtils.isBlank(transportable)) {
            return null;
        }
        for (DotType type : values()) {
            if (type.name().equalsIgnoreCase(transportable)) {
                return type;
            }
        }
        return DotType.CIRCLE;
    }
}
