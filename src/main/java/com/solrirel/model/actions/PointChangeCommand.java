package com.solrirel.model.actions;

import com.solrirel.api.model.Point;
import com.solrirel.model.graphic.Connection;

public final class PointChangeCommand extends Command {

  private final Connection connection;
  private final Point point;
  private final int index;

  public PointChangeCommand(final Connection connection, final Point point, final int index) {
    super(true);
    com.solrirel.common.Assertions.notNull(connection);
    com.solrirel.common.Assertions.notNull(point);
    this.connection = connection;
    this.point = point;
    this.index = index;
  }

  @Override
  protected void doExecute() {
    connection.setPoint(index, point);
  }

  @Override
  protected void doUndo() {
    connection.removePoint(index);
  }
}
