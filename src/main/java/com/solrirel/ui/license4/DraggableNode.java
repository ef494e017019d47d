package com.solrirel.ui.license4;

/**
 * A handle on a connection that the user drags (a bend point): the controller holds its position
 * and index, the connection controller the connection it belongs to.
 */
public interface DraggableNode {

	double getLayoutX();

	double getLayoutY();

	CircleNode getController();

	ConnectionController getConnectionController();
}
