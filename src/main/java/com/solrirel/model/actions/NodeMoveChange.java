package com.solrirel.model.actions;

import com.solrirel.api.model.Point;
import com.solrirel.model.graphic.Connection;

/**
 * Moves the bend point at an index of a connection. The point the connection holds there when the
 * change is made is the one revert restores.
 */
public class NodeMoveChange extends Condition {

	private final Connection connection;
	private final Point point;
	private final Point previous;
	private final int index;

	public NodeMoveChange(Connection connection, Point point, int index) {
		this.connection = connection;
		this.point = point;
		this.index = index;
		this.previous = connection.getPoint(index);
	}

	@Override
	protected void apply() {
		connection.setPoint(index, point);
	}

	@Override
	protected void revert() {
		connection.setPoint(index, previous);
	}
}
