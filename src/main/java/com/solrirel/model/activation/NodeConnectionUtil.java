package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Queries over the connections of one node.
 */
public final class NodeConnectionUtil {
	private NodeConnectionUtil() {
	}

	/**
	 * The other ends of all connections of the node; a connection to a connection yields that
	 * connection's dongle.
	 */
	public static List<Node> getNeighbors(Node node) {
		return node.connectionsSet().stream().map(c -> otherEnd(c, node)).collect(Collectors.toList());
	}

	/**
	 * The variable the node's first connection leads to. When that connection ends at another
	 * connection, this is the source (independent variable) of that connection; null for a node
	 * without connections.
	 */
	public static Node getCounterpart(Node node) {
		return getNeighbors(node).stream().findFirst()
				.map(n -> n.getModelType() == ModelType.DONGLE ? n.getDongleConnection().getSource() : n).orElse(null);
	}

	private static Node otherEnd(Connection connection, Node node) {
		return connection.getSource() == node ? connection.getTarget() : connection.getSource();
	}
}
