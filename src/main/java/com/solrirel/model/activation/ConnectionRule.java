package com.solrirel.model.activation;

import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Says where a new element of one model type may be placed and builds the change that places it.
 * The target is the element under the pointer: a node, a connection, or the root (the empty
 * canvas).
 */
public interface ConnectionRule {

	/**
	 * Builds the change that creates the new element at pos and attaches it to source.
	 *
	 * @param root   the model
	 * @param source the element the new one attaches to (the target accepted by checkConnection)
	 * @param pos    where the new element goes
	 * @param id     the name of the new element
	 */
	Condition buildCondition(Root root, GraphicModel source, Point2D pos, String id);

	ConnectionVerdict checkConnection(GraphicModel target);
}
