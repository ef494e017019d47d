package com.solrirel.model.actions;

import com.solrirel.api.model.Point;
import com.solrirel.model.graphic.Connection;

/**
 * A bend point that was inserted into a connection at an index (by dragging the connection). It
 * keeps the point the connection holds at that index when the change is made: revert removes it,
 * apply inserts it again.
 */
public class ConnectionChange extends Condition {

	private final Connection connection;
	private final int index;
	private final Point point;

	public ConnectionChange(Connection connection, int index) {
		this.connection = connection;
		this.index = index;
		this.point = connection.getPoint(index);
	}

	@Override
	protected void apply() {
		connection.addPoint(index, point);
	}

	@Override
	protected void revert() {
		connection.removePoint(index);
	}
}
