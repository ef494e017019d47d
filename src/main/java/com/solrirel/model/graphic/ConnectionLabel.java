package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;

/**
 * The label drawn on a connection, placed by its offset from the connection's middle. Its text is
 * not stored with the model; reset clears it.
 */
public class ConnectionLabel extends OffsetLabel {
	private final Connection connection;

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
		setText(null);
	}
}
