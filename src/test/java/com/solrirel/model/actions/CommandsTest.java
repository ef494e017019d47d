package com.solrirel.model.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.model.Point;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.behavior.ConnectionGraph;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest {

	@Test
	void undoOfACompositeChangeLeavesTheModelAsBefore() {
		var fixture = new ModelFixture(EditorType.PLS);
		var root = fixture.root();
		Node a = fixture.node(ModelType.LATENT_VARIABLE, "A");
		Node b = fixture.node(ModelType.LATENT_VARIABLE, "B");
		fixture.connect(a, b, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		var before = fixture.snapshot();

		Node c = new Node(root.generateId(), ModelType.LATENT_VARIABLE);
		c.setName("C");
		var change = new CompositeCondition();
		change.add(new NodeCreateChange(root, c));
		change.add(new ConnectionChange2(root, new Connection(root.generateId(), ModelType.CONNECTION_BETWEEN_LV_AND_LV, b, c)));
		change.add(new ConditionFactory<>(a, "A2", Node::getName, Node::setName));
		change.add(null);

		var undoManager = new UndoManager(root);
		assertFalse(undoManager.undoAvailableProperty().get());
		undoManager.execute(change);
		assertTrue(undoManager.undoAvailableProperty().get());
		assertTrue(root.dirtyProperty().get());
		assertEquals(List.of("A2", "B", "C"), root.getNodes().stream().map(Node::getName).toList());
		assertEquals(2, b.connectionsSet().size());
		assertNotEquals(before, fixture.snapshot());

		undoManager.undo();
		assertEquals(before, fixture.snapshot());
		assertEquals("A", a.getName());
		assertFalse(undoManager.undoAvailableProperty().get());
		assertTrue(undoManager.redoAvailableProperty().get());

		undoManager.redo();
		assertEquals(3, root.getNodes().size());
		assertEquals("A2", a.getName());
		undoManager.execute(ConditionFactory.create(c, com.solrirel.api.enums.ScaleType.METRIC));
		assertFalse(undoManager.redoAvailableProperty().get());
	}

	@Test
	void deletingANodeRemovesItsConnectionsAndOneUndoRestoresAll() {
		var fixture = new ModelFixture(EditorType.PLS);
		var root = fixture.root();
		Node a = fixture.node(ModelType.LATENT_VARIABLE, "A");
		Node b = fixture.node(ModelType.LATENT_VARIABLE, "B");
		Node m = fixture.node(ModelType.LATENT_VARIABLE, "M");
		Node x1 = fixture.node(ModelType.STANDARD_MANIFEST_VARIABLE, "x1");
		Node y1 = fixture.node(ModelType.STANDARD_MANIFEST_VARIABLE, "y1");
		Node q = fixture.node(ModelType.QUADRATIC_EFFECT, "Q");
		fixture.connect(a, x1, ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		fixture.connect(b, y1, ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		Connection path = fixture.connect(a, b, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		fixture.connect(m, path.getLabelNode(), ModelType.CONNECTION_FOR_PLS_MODERATION);
		fixture.connect(q, path.getLabelNode(), ModelType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION);
		var before = fixture.snapshot();

		// what DeleteAction does with a selection of A
		var graph = new ConnectionGraph();
		graph.addNode(a);
		EditorType.PLS.behavior().initGraph(root, graph);
		var delete = new CompositeCondition(true);
		graph.orderedConnections().forEach(c -> delete.add(new ConnectionRemoval(root, c)));
		graph.forEachNode(n -> delete.add(new NodeInsertCommand(root, n)));

		var undoManager = new UndoManager(root);
		undoManager.execute(delete);
		assertEquals(List.of("B", "M", "y1"), ModelFixture.names(root.getNodes()));
		assertEquals(1, root.getConnections().size());
		assertEquals(0, m.connectionsSet().size());
		assertEquals(1, b.connectionsSet().size());

		undoManager.undo();
		assertEquals(before, fixture.snapshot());
		assertEquals(6, root.getNodes().size());
	}

	@Test
	void cbsemErrorTermsGoWithTheirVariableOnly() {
		var fixture = new ModelFixture(EditorType.CBSEM);
		var root = fixture.root();
		Node a = fixture.node(ModelType.CBSEM_LATENT_VARIABLE, "A");
		Node x1 = fixture.node(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x1");
		Node e1 = fixture.node(ModelType.CBSEM_ERROR_TERM, "e1");
		fixture.connect(a, x1, ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV);
		fixture.connect(e1, x1, ModelType.CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM);

		var alone = new ConnectionGraph();
		alone.addNode(e1);
		EditorType.CBSEM.behavior().initGraph(root, alone);
		assertEquals(List.of(), alone.getConnections());

		var graph = new ConnectionGraph();
		graph.addNode(a);
		EditorType.CBSEM.behavior().initGraph(root, graph);
		assertEquals(2, graph.getConnections().size());
		assertTrue(graph.containsNode(x1) && graph.containsNode(e1));
	}

	@Test
	void bendPointChangesRestoreThePointTheyReplaced() {
		var fixture = new ModelFixture(EditorType.PLS);
		Connection c = fixture.connect(fixture.node(ModelType.LATENT_VARIABLE, "A"), fixture.node(ModelType.LATENT_VARIABLE, "B"),
				ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		c.addPoint(0, new Point(1, 1));
		var undoManager = new UndoManager(null);

		undoManager.execute(new PointChangeCommand(c, new Point(5, 5), 0));
		assertEquals(List.of(new Point(5, 5)), c.getPoints());
		undoManager.undo();
		assertEquals(List.of(new Point(1, 1)), c.getPoints());

		// a drag has already inserted and then moved a bend point: recorded, not applied again
		c.addPoint(1, new Point(2, 2));
		var drag = new CompositeCondition(false);
		drag.add(new ConnectionChange(c, 1));
		drag.add(new NodeMoveChange(c, new Point(3, 3), 0));
		undoManager.execute(drag);
		assertEquals(List.of(new Point(1, 1), new Point(2, 2)), c.getPoints());
		undoManager.undo();
		assertEquals(List.of(new Point(1, 1)), c.getPoints());
		undoManager.redo();
		assertEquals(List.of(new Point(3, 3), new Point(2, 2)), c.getPoints());
	}

	@Test
	void scaleTypesFollowTheNeighboursIndicators() {
		var fixture = new ModelFixture(EditorType.PLS);
		Node a = fixture.node(ModelType.LATENT_VARIABLE, "A");
		Node b = fixture.node(ModelType.LATENT_VARIABLE, "B");
		for (var name : List.of("a1", "a2", "b1")) {
			Node mv = fixture.node(ModelType.STANDARD_MANIFEST_VARIABLE, name);
			var details = new com.solrirel.api.settings.IndicatorDetails();
			var scale = new com.solrirel.api.settings.ScaleInformation();
			scale.setType(com.solrirel.api.enums.ScaleType.BINARY);
			details.setScaleInformation(scale);
			mv.setIndicatorDetails(details);
			fixture.connect(name.startsWith("a") ? a : b, mv, ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		}
		var undoManager = new UndoManager(fixture.root());
		var change = new CompositeCondition();
		ConditionUtils.createConditions(fixture.root(), ModelType.LATENT_VARIABLE, new ModelType[] { ModelType.STANDARD_MANIFEST_VARIABLE }).forEach(change::add);
		undoManager.execute(change);
		assertEquals(com.solrirel.api.enums.ScaleType.METRIC, a.getScaleType());
		assertEquals(com.solrirel.api.enums.ScaleType.BINARY, b.getScaleType());
		undoManager.undo();
		assertEquals(null, a.getScaleType());
	}
}
