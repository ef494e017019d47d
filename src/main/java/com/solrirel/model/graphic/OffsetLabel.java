package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A label drawn beside the element it belongs to: its text and its offset from that element.
 */
public abstract class OffsetLabel extends GraphicStyle {
	private final StringProperty text = new SimpleStringProperty();
	private final DoubleProperty offsetX = new SimpleDoubleProperty();
	private final DoubleProperty offsetY = new SimpleDoubleProperty();

	protected OffsetLabel(ModelType type) {
		super(type);
	}

	public String getText() {
		return text.get();
	}

	public void setText(String text) {
		this.text.set(text);
	}

	public StringProperty textProperty() {
		return text;
	}

	public double getOffsetX() {
		return offsetX.get();
	}

	public void setOffsetX(double offsetX) {
		this.offsetX.set(offsetX);
	}

	public DoubleProperty offsetXProperty() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY.get();
	}

	public void setOffsetY(double offsetY) {
		this.offsetY.set(offsetY);
	}

	public DoubleProperty offsetYProperty() {
		return offsetY;
	}
}
