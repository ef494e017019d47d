package com.solrirel.model.actions;

import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Root;

/**
 * Removes a connection from the model and from its end nodes; revert adds it back.
 */
public class ConnectionRemoval extends Condition {

	private final Root root;
	private final Connection connection;

	public ConnectionRemoval(Root root, Connection connection) {
		this.root = root;
		this.connection = connection;
	}

	@Override
	protected void apply() {
		root.removeConnection(connection);
	}

	@Override
	protected void revert() {
		root.addConnection(connection);
	}
}
