package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The label a node shows outside itself, placed by its offset from the node. Views bind to
 * getTextSource().textProperty() and borderStyleProperty().
 */
public class ExternalLabel extends GraphicStyle {
	private final Node node;
	private final StringProperty text = new SimpleStringProperty();
	private final StringProperty borderStyle = new SimpleStringProperty();
	private final DoubleProperty offsetX = new SimpleDoubleProperty();
	private final DoubleProperty offsetY = new SimpleDoubleProperty();

	public ExternalLabel(Node node) {
		super(ModelType.NODE_EXTERNAL_LABEL);
		this.node = node;
	}

	public Node getNode() {
		return node;
	}

	/**
	 * The label holds its own text.
	 */
	public ExternalLabel getTextSource() {
		return this;
	}

	public StringProperty textProperty() {
		return text;
	}

	public StringProperty borderStyleProperty() {
		return borderStyle;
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
