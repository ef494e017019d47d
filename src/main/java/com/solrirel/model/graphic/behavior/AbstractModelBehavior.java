package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.license4.EditorContext;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Point2D;

/**
 * What the editor types' behaviours share. A subclass says which connection a pair of nodes gets
 * ({@link #connectionType}) and which nodes are effects that live only on their connection; from
 * that come canConnect, the connect commands and the delete set.
 */
abstract class AbstractModelBehavior implements IModelBehavior {

	private static final double GAP = 60d;

	private final ModelType modelType;

	/**
	 * @param modelType the type of the editor's main node (its latent or dependent variable)
	 */
	protected AbstractModelBehavior(ModelType modelType) {
		this.modelType = modelType;
	}

	/**
	 * The editor type this behaviour belongs to. Looked up when needed: the behaviours are made
	 * while the EditorType constants are.
	 */
	protected final EditorType editorType() {
		return Arrays.stream(EditorType.values()).filter(t -> t.behavior() == this).findFirst().orElseThrow();
	}

	/**
	 * The type of the connection from source to target drawn with the tool, or null if these
	 * nodes may not be connected so.
	 */
	protected abstract ModelType connectionType(Node source, Node target, CommonEditorTool editorTool);

	/**
	 * Node types that exist only for the connection they point at (quadratic effects, copulas).
	 */
	protected abstract Set<ModelType> effectTypes();

	@Override
	public ModelType getModelType() {
		return modelType;
	}

	@Override
	public boolean canConnect(Node source, Node target, CommonEditorTool editorTool) {
		return source != null && target != null && source != target && source.getModel() == modelOf(target)
				&& connectionType(source, target, editorTool) != null
				&& !source.hasConnectionWith(true, target) && !source.hasConnectionWith(false, target);
	}

	@Override
	public CompositeCondition createConnectCommand(Node startNode, Node endNode, CommonEditorTool editorTool) {
		if (!canConnect(startNode, endNode, editorTool)) {
			return null;
		}
		Root root = startNode.getModel();
		ModelType type = connectionType(startNode, endNode, editorTool);
		CompositeCondition command = new CompositeCondition(true);
		command.add(new ConnectionChange2(root, newConnection(root, type, startNode, endNode)));
		return command;
	}

	/**
	 * A connection of the type from the ConnectionFactory, which styles it; the factory picks the
	 * type from the end types alone, so a correlation it cannot tell from a regression is made
	 * here.
	 */
	protected static Connection newConnection(Root root, ModelType type, Node source, Node target) {
		try {
			Connection made = ConnectionFactory.createConnection(source, target, root);
			if (made.getModelType() == type) {
				return made;
			}
		} catch (IllegalArgumentException e) {
			// no connection type of the factory joins these end types
		}
		Connection connection = new Connection(root.generateId(), type, source, target);
		if (type.isCorrelationConnection()) {
			connection.setSourceDecoration(connection.getTargetDecoration());
		}
		return connection;
	}

	@Override
	public boolean isConnectionAllowed(Node node, Connection connection, CommonEditorTool editorTool) {
		return canConnect(node, connection.getLabelNode(), editorTool);
	}

	@Override
	public Condition getConnectionCondition(Node source, Connection connection, CommonEditorTool editorTool) {
		return createConnectCommand(source, connection.getLabelNode(), editorTool);
	}

	@Override
	public Condition createNodeCommand(Root root, Node node, EditorContext editorContext) {
		return new NodeCreateChange(root, node);
	}

	/**
	 * A node of the tool's type, right of the nodes already drawn; null for a tool that makes no
	 * node here (effects are placed on their connection by their rule).
	 */
	@Override
	public Condition createNodeCommand(Root root, String label, EditorContext editorContext, CommonEditorTool editorTool) {
		if (editorTool == null || editorTool.getModelType() == null || !holds(editorTool.getModelType())
				|| effectTypes().contains(editorTool.getModelType())) {
			return null;
		}
		double x = root.streamNodes().mapToDouble(n -> n.getX() + n.getWidth()).max().orElse(0d) + GAP;
		double y = root.streamNodes().mapToDouble(Node::getY).min().orElse(GAP);
		Node node = ConnectionFactory.createNode(editorTool.getModelType(), root, label, new Point2D(x, y));
		return createNodeCommand(root, node, editorContext);
	}

	/**
	 * A node is valid when this editor holds its type and the last validation did not mark it; the
	 * message of that validation goes into problems.
	 */
	@Override
	public boolean isNodeValid(Node node, List<String> problems) {
		if (!holds(node.getModelType())) {
			return false;
		}
		if (!node.isValid() && node.getValidationMessage() != null) {
			problems.add(node.getValidationMessage().translation());
		}
		return node.isValid();
	}

	/**
	 * The message of the rule the node broke in the last validation, if any.
	 */
	@Override
	public ObservableValue<String> nodeTooltipProperty(Node node) {
		return Bindings.createStringBinding(
				() -> node.getValidationMessage() == null ? null : node.getValidationMessage().translation(),
				node.validationMessageProperty());
	}

	@Override
	public boolean isRootDeletable(Root root) {
		return !root.isCalculating();
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * Keeps what the user may delete and adds what cannot stay without it: the connections of a
	 * deleted node, the connections pointing at a deleted connection, the children of a deleted
	 * node (indicators, error terms, independent variables) that are left without parent, and the
	 * effects whose connections all go.
	 */
	@Override
	public void initGraph(Root root, ConnectionGraph graph) {
		graph.forEachNode(n -> {
			if (!editorType().getDeletableModelTypes().contains(n.getModelType())) {
				graph.removeNode(n);
			}
		});
		graph.getConnections().stream().filter(c -> !editorType().getDeletableModelTypes().contains(c.getModelType()))
				.forEach(graph::removeConnection);

		boolean changed = true;
		while (changed) {
			changed = false;
			for (Connection c : root.getConnections()) {
				if (!graph.containsConnection(c) && (graph.containsNode(c.getSource()) || graph.containsNode(c.getTarget())
						|| isDeletedDongle(graph, c.getSource()) || isDeletedDongle(graph, c.getTarget()))) {
					changed |= graph.addConnection(c);
				}
			}
			for (Node n : root.getNodes()) {
				if (!graph.containsNode(n) && (isOrphanedChild(graph, n) || isOrphanedEffect(graph, n))) {
					changed |= graph.addNode(n);
				}
			}
		}
	}

	protected final boolean holds(ModelType type) {
		return editorType().getDeletableModelTypes().contains(type) || editorType().getConstructModelTypes().contains(type)
				|| type == modelType;
	}

	/**
	 * The root of a node; a dongle belongs to the model of its connection.
	 */
	private static Root modelOf(Node node) {
		return node.getModelType() == ModelType.DONGLE ? node.getDongleConnection().getModel() : node.getModel();
	}

	private static boolean isDeletedDongle(ConnectionGraph graph, Node node) {
		return node.getModelType() == ModelType.DONGLE && graph.containsConnection(node.getDongleConnection());
	}

	private static boolean isParentOf(Node parent, Node child) {
		return parent.getModelType().hasCharacteristic(NodeCharacteristic.MAY_HAVE_MOVABLE_CHILDREN)
				&& parent.getModelType().getCharacteristicOfMovableChildren()
						.map(child.getModelType()::hasCharacteristic).orElse(false);
	}

	private static boolean isOrphanedChild(ConnectionGraph graph, Node node) {
		List<Node> parents = node.getNeighbors(true).stream().filter(p -> isParentOf(p, node)).toList();
		return !parents.isEmpty() && parents.stream().allMatch(graph::containsNode);
	}

	private boolean isOrphanedEffect(ConnectionGraph graph, Node node) {
		List<Connection> own = node.streamOutgoingConnections(true).toList();
		return effectTypes().contains(node.getModelType()) && !own.isEmpty()
				&& own.stream().allMatch(graph::containsConnection);
	}

	protected static boolean isOfType(Node node, ModelType... types) {
		return node != null && node.isOfTypes(types);
	}

	/**
	 * The connection a dongle stands for, if the node is the dongle of a connection of the type
	 * that does not end in the source (a node does not moderate its own path).
	 */
	protected static boolean isDongleOf(Node target, Node source, ModelType connectionType) {
		if (target.getModelType() != ModelType.DONGLE) {
			return false;
		}
		Connection connection = target.getDongleConnection();
		return connection.getModelType() == connectionType && connection.getSource() != source
				&& connection.getTarget() != source;
	}
}
