/*
 * Holds the visual style shared by graphic models as JavaFX observable properties: colours as
 * strings, font size and border width as integers, and three font flags. Each value has a plain
 * getter, a property accessor that callers can bind to or listen on, and a setter that writes
 * through the property so that listeners are notified of the change.
 */
package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public abstract class GraphicStyle extends GraphicModel {
	/**
	 * Colour properties start as null until set, unlike the numeric and boolean properties, which
	 * start at 0 and false.
	 */
	private  StringProperty backgroundColor= new SimpleStringProperty();
	private  StringProperty innerTextColor= new SimpleStringProperty();
	private  StringProperty borderColor= new SimpleStringProperty();
	private  IntegerProperty fontSize= new SimpleIntegerProperty();
	/**
	 * Border width starts at 0 explicitly; font size also starts at 0 because that is the default
	 * of SimpleIntegerProperty.
	 */
	private  IntegerProperty borderWidth= new SimpleIntegerProperty(0);
	private  BooleanProperty fontItalic= new SimpleBooleanProperty();
    private  BooleanProperty fontBold= new SimpleBooleanProperty();
    private  BooleanProperty fontUnderlined= new SimpleBooleanProperty();
	

	/**
	 * The model type is passed straight to GraphicModel.
	 */
	public GraphicStyle(ModelType type) {
		super(type);
	}
	
	public String getBackgroundColor() {
		return backgroundColor.get();
	}

	public StringProperty backgroundColorProperty() {
		return backgroundColor;
	}
	
	public String getBorderColor() {
		return borderColor.get();
	}

	public StringProperty borderColorProperty() {
		return borderColor;
	}
	
	/**
	 * The primitive value is boxed, so this never returns null, even when no width was set.
	 */
	public Integer getBorderWidth() {
		return borderWidth.get();
	}

	public IntegerProperty borderWidthProperty() {
		return borderWidth;
	}

    
    public Boolean getFontBold() {
		return fontBold.get();
	}
    
    public BooleanProperty fontBoldProperty() {
		return fontBold;
	}
    
    public Boolean getFontItalic() {
		return fontItalic.get();
	}
    
    public BooleanProperty fontItalicProperty() {
		return fontItalic;
	}
    
    public Integer getFontSize() {
		return fontSize.get();
	}
    
    public IntegerProperty fontSizeProperty() {
		return fontSize;
	}
    
    public Boolean getFontUnderlined() {
		return fontUnderlined.get();
	}
    
    public BooleanProperty fontUnderlinedProperty() {
		return fontUnderlined;
	}
    
    public String getInnerTextColor() {
		return innerTextColor.get();
	}
    
    public StringProperty innerTextColorProperty() {
		return innerTextColor;
	}
	
	/**
	 * The integer and boolean setters unbox their argument, so passing null to them throws a
	 * NullPointerException; the string setters accept null.
	 */
	public void setBackgroundColor(String backgroundColor) { this.backgroundColor.set(backgroundColor); }
	public void setBorderColor(String borderColor) { this.borderColor.set(borderColor); }
	public void setBorderWidth(Integer borderWidth) { this.borderWidth.set( borderWidth); }
	public void setFontBold(Boolean fontBold) { this.fontBold.set(fontBold); }
	public void setFontItalic(Boolean fontItalic) { this.fontItalic.set(fontItalic); }
	public void setFontSize(Integer fontSize) { this.fontSize.set(fontSize);}
	public void setFontUnderlined(Boolean fontUnderlined) { this.fontUnderlined.set(fontUnderlined); }
	public void setInnerTextColor(String innerTextColor) { this.innerTextColor.set(innerTextColor); }
}
