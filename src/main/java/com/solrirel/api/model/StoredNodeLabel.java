package com.solrirel.api.model;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString over all fields; wrapper types let
 * unset styling stay null instead of zero or false.
 */
@Data
public class StoredNodeLabel implements HumanReadableSettingsProvider {

    /**
     * X- und Y-Offset des Labels zum Node
     */
    private Point offset;

    /**
     * Hintergrundfarbe
     */
    private String backgroundColor;

    /**
     * Vordergrundfarbe
     */
    private String textColor;

    /**
     * Linienfarbe
     */
    private String borderColor;

    /**
     * Schrift-Größe für das Label
     */
    private Integer fontSize;

    /**
     * Linienbreite für den Rand des Labels
     */
    private Integer borderWidth;

    /**
     * Italic
     */
    private Boolean fontItalic;

    /**
     * Bold
     */
    private Boolean fontBold;

    /**
     * Underlined
     */
    private Boolean fontUnderlined;
}
