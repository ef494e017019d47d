package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.ModelType;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A set of nodes and connections of a model: the elements a delete removes (a behaviour adds
 * what must go with them), or the whole model a validator checks. Its relation matrix tells which
 * nodes reach which along the connections.
 */
public class ConnectionGraph {

	private final Set<Node> nodes = new LinkedHashSet<>();
	private final Set<Connection> connections = new LinkedHashSet<>();

	/**
	 * The graph of every node and connection of the model.
	 */
	public static ConnectionGraph of(Root root) {
		var graph = new ConnectionGraph();
		root.forEachNode(graph::addNode);
		root.forEachConnection(graph::addConnection);
		return graph;
	}

	/**
	 * @return true if the node was not in the graph yet
	 */
	public boolean addNode(Node node) {
		return nodes.add(node);
	}

	/**
	 * @return true if the connection was not in the graph yet
	 */
	public boolean addConnection(Connection connection) {
		return connections.add(connection);
	}

	public void removeNode(Node node) {
		nodes.remove(node);
	}

	public void removeConnection(Connection connection) {
		connections.remove(connection);
	}

	public boolean containsNode(Node node) {
		return nodes.contains(node);
	}

	public boolean containsConnection(Connection connection) {
		return connections.contains(connection);
	}

	public void forEachNode(Consumer<Node> action) {
		new ArrayList<>(nodes).forEach(action);
	}

	public List<Connection> getConnections() {
		return new ArrayList<>(connections);
	}

	/**
	 * The connections, those that point at other connections (moderations, effects) before the
	 * connections they point at: removed in this order and restored in the reverse, no connection
	 * is ever attached to a connection that is not in the model.
	 */
	public List<Connection> orderedConnections() {
		return connections.stream().sorted(Comparator.comparingInt(ConnectionGraph::depth).reversed())
				.collect(Collectors.toList());
	}

	private static int depth(Connection connection) {
		int depth = 0;
		for (Connection c = connection; c.isDongleLinked(); c = c.findDongleConnection()) {
			depth++;
		}
		return depth;
	}

	/**
	 * One item per connection: its source and target node ids. A connection that points at
	 * another connection targets the node that connection ends in (a moderator acts on the
	 * dependent variable).
	 */
	public List<GraphNode> getNodes() {
		return connections.stream().map(GraphNode::new).collect(Collectors.toList());
	}

	/**
	 * The relation of the node ids: allPredecessors(id) gives every node with a path of
	 * connections to that node.
	 *
	 * @param includeCorrelations whether correlations count, in both directions
	 */
	public RelationMatrix<UUID> buildRelationMatrix(boolean includeCorrelations) {
		var items = getNodes().stream()
				.filter(n -> includeCorrelations || n.getDongleConnection().getModelType().isRegularConnection())
				.collect(Collectors.toList());
		Set<UUID> ids = new LinkedHashSet<>();
		nodes.stream().map(Node::getId).filter(id -> id != null).forEach(ids::add);
		items.forEach(n -> {
			ids.add(n.getSourceId());
			ids.add(n.getTargetId());
		});
		var matrix = new RelationMatrix<UUID>(new ArrayList<>(ids));
		items.forEach(n -> {
			matrix.addEdge(n.getSourceId(), n.getTargetId());
			if (!n.getDongleConnection().getModelType().isRegularConnection()) {
				matrix.addEdge(n.getTargetId(), n.getSourceId());
			}
		});
		return matrix;
	}

	/**
	 * A connection seen as an edge between two node ids.
	 */
	public static final class GraphNode {
		private final Connection connection;
		private final UUID sourceId;
		private final UUID targetId;

		GraphNode(Connection connection) {
			this.connection = connection;
			this.sourceId = endNode(connection.getSource()).getId();
			this.targetId = endNode(connection.getTarget()).getId();
		}

		private static Node endNode(Node node) {
			while (node.getModelType() == ModelType.DONGLE) {
				node = node.getDongleConnection().getTarget();
			}
			return node;
		}

		public UUID getSourceId() {
			return sourceId;
		}

		public UUID getTargetId() {
			return targetId;
		}

		/**
		 * The connection this item stands for.
		 */
		public Connection getDongleConnection() {
			return connection;
		}
	}
}
