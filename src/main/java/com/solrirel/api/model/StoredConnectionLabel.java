/*
 * Holds the stored look of a connection label: an offset point, background, text and border
 * colors, font size, border width, and italic and bold flags. Values come in through the full
 * constructor or the setters and go back out unchanged through the getters, with no checks or
 * derived values. It defines no equals, hashCode or toString, so instances compare by identity.
 */
package com.solrirel.api.model;

import com.solrirel.HumanReadableSettingsProvider;

public class StoredConnectionLabel implements HumanReadableSettingsProvider {
    private Point offset;
    private String backgroundColor;
    private String textColor;
    private String borderColor;
    /**
     * Boxed types let each setting hold null, which is distinct from zero or false.
     */
    private Integer fontSize;
    private Integer borderWidth;
    private Boolean fontItalic;
    private Boolean fontBold;

    /**
     * Package-private, so code outside this package cannot call it directly, and it leaves every
     * field null.
     */
    StoredConnectionLabel() {
    }

    /**
     * Each argument is stored as given, including null. The offset keeps the caller's Point
     * reference, so the label and the caller share one Point object.
     */
    public StoredConnectionLabel(Point offset,
                                 String backgroundColor,
                                 String textColor,
                                 String borderColor,
                                 Integer fontSize,
                                 Integer borderWidth,
                                 Boolean fontItalic,
                                 Boolean fontBold) {
        this.offset = offset;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.fontSize = fontSize;
        this.borderWidth = borderWidth;
        this.fontItalic = fontItalic;
        this.fontBold = fontBold;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public Integer getBorderWidth() {
        return borderWidth;
    }

    public Boolean getFontBold() {
        return fontBold;
    }

    public Boolean getFontItalic() {
        return fontItalic;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public Point getOffset() {
        return offset;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(String borderColor) {
        this.borderColor = borderColor;
    }

    public void setBorderWidth(Integer borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setFontBold(Boolean fontBold) {
        this.fontBold = fontBold;
    }

    public void setFontItalic(Boolean fontItalic) {
        this.fontItalic = fontItalic;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public void setOffset(Point offset) {
        this.offset = offset;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
}
