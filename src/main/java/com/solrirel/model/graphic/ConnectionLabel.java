package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * The label drawn on a connection, placed by its offset from the connection's middle. Its text is
 * not stored with the model; reset clears it.
 */
public class ConnectionLabel extends GraphicStyle {
	private final Connection connection;
	private final StringProperty text = new SimpleStringProperty();
	private final DoubleProperty offsetX = new SimpleDoubleProperty();
	private final DoubleProperty offsetY = new SimpleDoubleProperty();

	public ConnectionLabel(Connection connection) {
		super(ModelType.CONNECTION_LABEL);
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	@Override
	public void reset() {
		super.reset();
		text.set(null);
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
