package com.solrirel.model.actions;

import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Root;

/**
 * Adds a connection to the model and links it to its end nodes; revert unlinks and removes it.
 */
public class ConnectionChange2 extends Condition {

	private final Root root;
	private final Connection connection;

	public ConnectionChange2(Root root, Connection connection) {
		this.root = root;
		this.connection = connection;
	}

	@Override
	protected void apply() {
		root.addConnection(connection);
	}

	@Override
	protected void revert() {
		root.removeConnection(connection);
	}
}
