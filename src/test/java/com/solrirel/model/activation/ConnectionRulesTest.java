package com.solrirel.model.activation;

import static com.solrirel.api.enums.CommonEditorTool.CBSEM_CORRELATION_CONNECTION;
import static com.solrirel.api.enums.CommonEditorTool.CONNECTION;
import static com.solrirel.model.activation.ConnectionVerdict.CREATE;
import static com.solrirel.model.activation.ConnectionVerdict.NOT_POSSIBLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.actions.UndoManager;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.behavior.IModelBehavior;
import com.solrirel.ui.license4.ModelMapperRegistry;

import java.util.List;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

/**
 * Per editor type: where the rules of its node types let a new node go, and which connections its
 * behaviour lets the user draw.
 */
class ConnectionRulesTest {

	private static ConnectionVerdict verdict(ModelType type, GraphicModel target) {
		return ModelMapperRegistry.getInstance().getMapper(type).checkConnection(target);
	}

	/** Places a new node of the type onto the target, as the editor does on CREATE. */
	private static Node place(ModelFixture fixture, ModelType type, GraphicModel target, String name) {
		assertEquals(CREATE, verdict(type, target));
		new UndoManager(fixture.root()).execute(ModelMapperRegistry.getInstance().getMapper(type)
				.buildCondition(fixture.root(), target, new Point2D(300, 300), name));
		return fixture.root().getNodes().stream().filter(n -> name.equals(n.getName())).findFirst().orElseThrow();
	}

	@Test
	void pls() {
		var f = new ModelFixture(EditorType.PLS);
		IModelBehavior behavior = EditorType.PLS.behavior();
		Node a = place(f, ModelType.LATENT_VARIABLE, f.root(), "A");
		Node b = f.node(ModelType.LATENT_VARIABLE, "B");
		Node x1 = place(f, ModelType.STANDARD_MANIFEST_VARIABLE, a, "x1");
		assertEquals(List.of(a), x1.incomingNeighborsOfTypes(true, ModelType.LATENT_VARIABLE));
		assertEquals("x1", x1.getIndicatorName());
		assertEquals(NOT_POSSIBLE, verdict(ModelType.STANDARD_MANIFEST_VARIABLE, f.root()));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.LATENT_VARIABLE, a));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.LATENT_VARIABLE, x1));
		assertEquals(CREATE, verdict(ModelType.LATENT_VARIABLE, f.node(ModelType.STANDARD_MANIFEST_VARIABLE, "loose")));
		assertEquals(CREATE, verdict(ModelType.POSTIT, f.root()));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.POSTIT, a));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.CBSEM_LATENT_VARIABLE, f.root()));

		assertTrue(behavior.canConnect(a, b, CONNECTION));
		assertFalse(behavior.canConnect(a, b, CBSEM_CORRELATION_CONNECTION));
		assertFalse(behavior.canConnect(a, a, CONNECTION));
		assertFalse(behavior.canConnect(a, x1, CONNECTION));
		new UndoManager(f.root()).execute(behavior.createConnectCommand(a, b, CONNECTION));
		Connection path = a.findOutgoingConnection(true, b);
		assertEquals(ModelType.CONNECTION_BETWEEN_LV_AND_LV, path.getModelType());
		assertFalse(behavior.canConnect(b, a, CONNECTION));

		Node m = f.node(ModelType.LATENT_VARIABLE, "M");
		assertTrue(behavior.canConnect(m, path.getLabelNode(), CONNECTION));
		assertFalse(behavior.canConnect(a, path.getLabelNode(), CONNECTION));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.QUADRATIC_EFFECT, f.root().findConnection(x1.getIncomingConnections().get(0).getId())));
		Node q = place(f, ModelType.QUADRATIC_EFFECT, path, "Q");
		assertEquals(ModelType.CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION,
				q.getOutgoingConnections().get(0).getModelType());
		assertEquals(NOT_POSSIBLE, verdict(ModelType.QUADRATIC_EFFECT, path.getLabelNode()));
		assertEquals(CREATE, verdict(ModelType.GAUSSIAN_COPULA, path));

		assertNull(behavior.createNodeCommand(f.root(), "G", null, CommonEditorTool.GAUSSIAN_COPULA));
		assertNull(behavior.createNodeCommand(f.root(), "S", null, CommonEditorTool.SELECTION));
		new UndoManager(f.root()).execute(behavior.createNodeCommand(f.root(), "D", null, CommonEditorTool.LATENT_VARIABLES));
		assertEquals(1, f.root().getNodesOfTypes(ModelType.LATENT_VARIABLE).stream().filter(n -> "D".equals(n.getName())).count());
	}

	@Test
	void process() {
		var f = new ModelFixture(EditorType.PROCESS);
		IModelBehavior behavior = EditorType.PROCESS.behavior();
		Node x = f.node(ModelType.PROCESS_MODEL_LATENT_VARIABLE, "X");
		Node y = f.node(ModelType.PROCESS_MODEL_LATENT_VARIABLE, "Y");
		Connection path = f.connect(x, y, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV);
		assertEquals(NOT_POSSIBLE, verdict(ModelType.PROCESS_MODEL_CONTROL_VARIABLE, x));
		Node c = place(f, ModelType.PROCESS_MODEL_CONTROL_VARIABLE, y, "C");
		assertEquals(ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV, c.getOutgoingConnections().get(0).getModelType());
		assertEquals(CREATE, verdict(ModelType.PROCESS_MODEL_LATENT_VARIABLE, f.root()));
		assertEquals(CREATE, verdict(ModelType.PROCESS_MODEL_QUADRATIC_EFFECT, path));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.QUADRATIC_EFFECT, path));

		Node c2 = f.node(ModelType.PROCESS_MODEL_CONTROL_VARIABLE, "C2");
		assertTrue(behavior.canConnect(c2, x, CONNECTION));
		assertFalse(behavior.canConnect(x, c2, CONNECTION));
		assertTrue(behavior.canConnect(y, f.node(ModelType.PROCESS_MODEL_LATENT_VARIABLE, "Z"), CONNECTION));
		assertTrue(behavior.canConnect(f.node(ModelType.PROCESS_MODEL_LATENT_VARIABLE, "W"), path.getLabelNode(), CONNECTION));
		assertFalse(behavior.canConnect(c2, path.getLabelNode(), CONNECTION));
	}

	@Test
	void cbsem() {
		var f = new ModelFixture(EditorType.CBSEM);
		IModelBehavior behavior = EditorType.CBSEM.behavior();
		Node a = place(f, ModelType.CBSEM_LATENT_VARIABLE, f.root(), "A");
		Node b = f.node(ModelType.CBSEM_LATENT_VARIABLE, "B");
		assertEquals(NOT_POSSIBLE, verdict(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, f.root()));
		Node x1 = place(f, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, a, "x1");
		assertEquals(List.of(a), x1.incomingNeighborsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE));
		assertEquals(1, x1.countIncomingOfTypes(true, ModelType.CBSEM_ERROR_TERM));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.CBSEM_ERROR_TERM, x1));
		Node loose = f.node(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, "loose");
		assertEquals(NOT_POSSIBLE, verdict(ModelType.CBSEM_ERROR_TERM, loose));
		assertEquals(CREATE, verdict(ModelType.CBSEM_LATENT_VARIABLE, loose));
		assertEquals(CREATE, verdict(ModelType.CBSEM_ERROR_TERM, b));

		assertTrue(behavior.canConnect(a, b, CONNECTION));
		assertTrue(behavior.canConnect(b, loose, CONNECTION));
		new UndoManager(f.root()).execute(behavior.createConnectCommand(a, b, CONNECTION));
		assertEquals(1, b.countIncomingOfTypes(true, ModelType.CBSEM_ERROR_TERM));
		Connection regression = a.findOutgoingConnection(true, b);
		assertNull(behavior.getConnectionLabel(regression));
		regression.setSourceState(ConnectionState.parse("0,5"));
		assertEquals("0.5", behavior.getConnectionLabel(regression));
		Node ea = f.node(ModelType.CBSEM_ERROR_TERM, "ea");
		Node eb = b.incomingNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM).get(0);
		assertFalse(behavior.canConnect(ea, eb, CONNECTION));
		assertTrue(behavior.canConnect(ea, eb, CBSEM_CORRELATION_CONNECTION));
		new UndoManager(f.root()).execute(behavior.createConnectCommand(ea, eb, CBSEM_CORRELATION_CONNECTION));
		assertEquals(ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM,
				ea.findOutgoingConnection(false, eb).getModelType());
		assertFalse(behavior.canConnect(eb, ea, CBSEM_CORRELATION_CONNECTION));
		assertFalse(behavior.canConnect(a, x1, CBSEM_CORRELATION_CONNECTION));
		assertTrue(behavior.canConnect(b, x1, CBSEM_CORRELATION_CONNECTION));
	}

	@Test
	void gsca() {
		var f = new ModelFixture(EditorType.GSCA);
		IModelBehavior behavior = EditorType.GSCA.behavior();
		Node a = place(f, ModelType.GSCA_LATENT_VARIABLE, f.root(), "A");
		Node b = f.node(ModelType.GSCA_LATENT_VARIABLE, "B");
		Node x1 = place(f, ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, a, "x1");
		assertEquals(ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_MV, x1.getIncomingConnections().get(0).getModelType());
		assertEquals(NOT_POSSIBLE, verdict(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, x1));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.LATENT_VARIABLE, f.root()));
		assertTrue(behavior.canConnect(a, b, CONNECTION));
		assertFalse(behavior.canConnect(a, x1, CONNECTION));
		Connection path = f.connect(a, b, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV);
		assertEquals(CREATE, verdict(ModelType.QUADRATIC_EFFECT, path));
		assertEquals(NOT_POSSIBLE, verdict(ModelType.PROCESS_MODEL_QUADRATIC_EFFECT, path));
	}

	@Test
	void multipleRegression() {
		var f = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
		IModelBehavior behavior = EditorType.MULTIPLE_REGRESSION.behavior();
		var undoManager = new UndoManager(f.root());
		Node x1 = new Node(f.root().generateId(), ModelType.REGRESSION_INDEPENDENT_VARIABLE);
		undoManager.execute(behavior.createNodeCommand(f.root(), x1, null));
		Node y = new Node(f.root().generateId(), ModelType.REGRESSION_DEPENDENT_VARIABLE);
		undoManager.execute(behavior.createNodeCommand(f.root(), y, null));
		Node x2 = new Node(f.root().generateId(), ModelType.REGRESSION_INDEPENDENT_VARIABLE);
		undoManager.execute(behavior.createNodeCommand(f.root(), x2, null));
		assertEquals(List.of(x1, x2), y.incomingNeighborsOfTypes(true, ModelType.REGRESSION_INDEPENDENT_VARIABLE).stream()
				.sorted((p, q) -> p == x1 ? -1 : 1).toList());
		assertFalse(behavior.canConnect(y, x1, null));
		assertFalse(behavior.canConnect(x1, y, null));

		assertEquals(NOT_POSSIBLE, verdict(ModelType.REGRESSION_INTERCEPT, x1));
		Node i = place(f, ModelType.REGRESSION_INTERCEPT, y, "Intercept");
		assertEquals(ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT, i.getOutgoingConnections().get(0).getModelType());
		assertEquals(NOT_POSSIBLE, verdict(ModelType.REGRESSION_INTERCEPT, y));
		assertEquals(CREATE, verdict(ModelType.GAUSSIAN_COPULA, x1.getOutgoingConnections().get(0)));
		assertNull(behavior.createConnectCommand(y, x1, null));
		assertNotNull(ModelMapperRegistry.getInstance().getMapper(ModelType.POSTIT));
	}
}
