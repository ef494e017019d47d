/*
 * Undoable edit that replaces one point of a Connection at a fixed index. apply saves the point
 * currently there before writing the new one, and revert writes the saved point back, so revert
 * needs an earlier apply.
 */
package com.solrirel.model.actions;

import com.solrirel.api.model.Point;
import com.solrirel.model.graphic.Connection;

public final class PointChangeCommand extends Condition {

  private final Connection connection;
  private final Point point;
  private final int index;
  private Point previous;

  public PointChangeCommand(final Connection connection, final Point point, final int index) {
    super(true);
    // A null connection or point is rejected at construction. The index is not checked here.
    com.solrirel.common.Assertions.notNull(connection);
    com.solrirel.common.Assertions.notNull(point);
    this.connection = connection;
    this.point = point;
    this.index = index;
  }

  @Override
  protected void apply() {
    previous = connection.getPoint(index);
    connection.setPoint(index, point);
  }

  @Override
  protected void revert() {
    connection.setPoint(index, previous);
  }
}
