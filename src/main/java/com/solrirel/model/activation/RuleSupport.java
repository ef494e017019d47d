package com.solrirel.model.activation;

import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.Bounds2;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.Arrays;

import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;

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

	/** A new node at the free place nearest to pos (see {@link #besideOthers}). */
	static Node createNode(ModelType type, Root root, String name, Point2D pos) {
		Node node = ConnectionFactory.createNode(type, root, name, pos);
		node.setBounds(besideOthers(root, node.getBounds()));
		return node;
	}

	/**
	 * The bounds nearest to the wanted ones, in steps of 10 on the canvas, that keep a gap of 10 to
	 * every node of the model and cross none of its connections; the wanted ones when no such
	 * place is near.
	 */
	static Bounds2 besideOthers(Root root, Bounds2 wanted) {
		for (int ring = 0; ring <= 100; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dy = -ring; dy <= ring; dy++) {
					Bounds2 place = wanted.withPosition(Math.max(0, wanted.getX() + 10 * dx), Math.max(0, wanted.getY() + 10 * dy));
					if (Math.max(Math.abs(dx), Math.abs(dy)) == ring && isFree(root, place)) {
						return place;
					}
				}
			}
		}
		return wanted;
	}

	private static boolean isFree(Root root, Bounds2 place) {
		Rectangle2D area = new Rectangle2D(place.getX() - 10, place.getY() - 10, place.getWidth() + 20, place.getHeight() + 20);
		return root.streamNodes().noneMatch(n -> n.getBounds() != null && area.intersects(n.getX(), n.getY(), n.getWidth(), n.getHeight()))
				&& root.streamConnections().noneMatch(c -> c.getSource().getBounds() != null && c.getTarget().getBounds() != null
						&& crosses(area, center(c.getSource()), center(c.getTarget())));
	}

	private static Point2D center(Node node) {
		return new Point2D(node.getX() + node.getWidth() / 2, node.getY() + node.getHeight() / 2);
	}

	/** Whether the straight line between the points passes through the area (tried every 5 units). */
	private static boolean crosses(Rectangle2D area, Point2D from, Point2D to) {
		int steps = (int) Math.ceil(from.distance(to) / 5);
		for (int i = 0; i <= steps; i++) {
			if (area.contains(from.interpolate(to, steps == 0 ? 0 : (double) i / steps))) {
				return true;
			}
		}
		return false;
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
