package com.solrirel.model;

import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.report.StoredDecorationData;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Small models for the tests: nodes and connections added straight to a root.
 */
public final class ModelFixture {

	private final Root root;

	public ModelFixture(EditorType editorType) {
		root = new Root(editorType, 4.2);
	}

	public Root root() {
		return root;
	}

	public Node node(ModelType type, String name) {
		Node node = new Node(root.generateId(), type);
		node.setName(name);
		node.setCaption(name);
		node.setIndicatorName(type.hasCharacteristic(NodeCharacteristic.MV) ? name : null);
		root.addNode(node);
		return node;
	}

	public Connection connect(Node source, Node target, ModelType type) {
		Connection connection = new Connection(root.generateId(), type, source, target);
		root.addConnection(connection);
		return connection;
	}

	/**
	 * What a model holds: its elements and, per node, the connections it is linked to.
	 */
	public Map<Object, Set<Connection>> snapshot() {
		Map<Object, Set<Connection>> snapshot = new HashMap<>();
		snapshot.put(root, new HashSet<>(root.getConnections()));
		root.getNodes().forEach(n -> snapshot.put(n, new HashSet<>(n.connectionsSet())));
		root.getConnections().forEach(c -> snapshot.put(c.getLabelNode(), new HashSet<>(c.getLabelNode().connectionsSet())));
		return snapshot;
	}

	/**
	 * The messages of the invalid elements, by element name.
	 */
	public Map<String, String> marks() {
		return root.getElementsOfClass(GraphicModel.class).stream().filter(e -> !e.isValid())
				.collect(Collectors.toMap(ModelFixture::name, e -> e.getValidationMessage() == null ? "?" : e.getValidationMessage().name(), (a, b) -> a + "|" + b));
	}

	private static String name(GraphicModel element) {
		return element instanceof Node ? ((Node) element).getName()
				: ((Connection) element).getSource().getName() + "->" + ((Connection) element).getTarget().getName();
	}

	/**
	 * The primary and secondary value (NaN: none) that a report's decoration (type, id, segment or
	 * null) shows on the drawn node of a caption, or on the connection between two captions.
	 */
	public static double[] decorated(AlgorithmReport report, DecoratorType type, String id, Integer segment, String... captions) {
		Root root = report.getGraphicModel();
		String element = (captions.length == 1 ? root.getNodes().stream().filter(n -> n.getCaption().equals(captions[0])).map(Node::getId)
				: root.getConnections().stream().filter(c -> c.getSource().getCaption().equals(captions[0]) && c.getTarget().getCaption().equals(captions[1]))
						.map(Connection::getId)).findFirst().orElseThrow().toString();
		StoredDecorationData data = report.getDecorations().stream()
				.filter(d -> d.getDecoratorType().equals(type.name()) && d.getId().equals(id) && Objects.equals(d.getModelIndex(), segment))
				.flatMap(d -> Arrays.stream(d.getData())).filter(d -> d.getNodeOrConnectionId().equals(element)).findFirst().orElseThrow();
		return new double[] { data.getPrimaryValues()[0], data.getSecondaryValues() != null ? data.getSecondaryValues()[0] : Double.NaN };
	}

	public static List<String> names(List<Node> nodes) {
		return nodes.stream().map(Node::getName).sorted().collect(Collectors.toList());
	}
}
