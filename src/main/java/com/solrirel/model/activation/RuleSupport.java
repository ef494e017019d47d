package com.solrirel.model.activation;

import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.Arrays;

import javafx.geometry.Point2D;

/**
 * What the connection rules share: which targets they see and the changes that place a new node.
 */
final class RuleSupport {

	private RuleSupport() {
	}

	/**
	 * The empty canvas of an editor whose models hold nodes of the type.
	 */
	static boolean isCanvasFor(GraphicModel target, ModelType type) {
		if (!(target instanceof Root)) {
			return false;
		}
		var editorType = ((Root) target).getEditorType();
		return editorType.getConstructModelTypes().contains(type) || editorType.getDeletableModelTypes().contains(type);
	}

	static boolean isNodeOfType(GraphicModel target, ModelType... types) {
		return target instanceof Node && ((Node) target).isOfTypes(types);
	}

	/**
	 * A manifest variable that belongs to no latent variable yet.
	 */
	static boolean isUnattached(GraphicModel target, ModelType manifestType, ModelType... latentTypes) {
		return isNodeOfType(target, manifestType) && !((Node) target).hasNeighborsOfTypes(true, latentTypes);
	}

	/**
	 * The connection under the pointer: the connection itself or its dongle (the point other
	 * connections attach to).
	 */
	static Connection connectionOf(GraphicModel target) {
		if (target instanceof Connection) {
			return (Connection) target;
		}
		if (target instanceof Node && ((Node) target).getModelType() == ModelType.DONGLE) {
			return ((Node) target).getDongleConnection();
		}
		return null;
	}

	/**
	 * A connection of one of the types whose dongle has no connection from a node of the given
	 * type yet (one effect of a kind per connection).
	 */
	static boolean isFreeConnection(Connection connection, ModelType effectType, ModelType... connectionTypes) {
		return connection != null && Arrays.asList(connectionTypes).contains(connection.getModelType())
				&& !connection.getLabelNode().hasNeighborsOfTypes(true, effectType);
	}

	static Node createNode(ModelType type, Root root, String name, Point2D pos) {
		return ConnectionFactory.createNode(type, root, name, pos);
	}

	/**
	 * Adds the new node and a connection from one node to the other.
	 */
	static CompositeCondition createAttached(Root root, Node node, Node from, Node to) {
		var condition = new CompositeCondition(true);
		condition.add(new NodeCreateChange(root, node));
		condition.add(new ConnectionChange2(root, ConnectionFactory.createConnection(from, to, root)));
		return condition;
	}

	/**
	 * Attaches a new indicator to a latent variable: from the variable for a reflective
	 * measurement model, to it for a formative one.
	 */
	static CompositeCondition createIndicator(Root root, Node indicator, Node latent) {
		return latent.getMeasurementModelType() == MeasurementModelType.FORMATIVE
				? createAttached(root, indicator, indicator, latent)
				: createAttached(root, indicator, latent, indicator);
	}
}
