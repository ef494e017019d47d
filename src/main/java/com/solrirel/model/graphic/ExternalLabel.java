package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The label a node shows outside itself, placed by its offset from the node. Views bind to
 * getTextSource().textProperty() and borderStyleProperty().
 */
public class ExternalLabel extends OffsetLabel {
	private final Node node;
	private final StringProperty borderStyle = new SimpleStringProperty();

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

	public StringProperty borderStyleProperty() {
		return borderStyle;
	}
}
