package com.solrirel.model.integrity;

import static com.solrirel.api.enums.ModelType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.IndicatorAlignment;
import com.solrirel.api.enums.LineStyle;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RoutingStyle;
import com.solrirel.api.enums.ThemeType;
import com.solrirel.api.model.Point;
import com.solrirel.api.model.StoredRoot;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ModelFileTest {

	/**
	 * Node types per editor: cause, effect, indicator of the effect, and an element that points at
	 * the cause-effect connection.
	 */
	static ModelType[] nodeTypes(EditorType type) {
		return switch (type) {
			case PLS -> new ModelType[] { LATENT_VARIABLE, LATENT_VARIABLE, STANDARD_MANIFEST_VARIABLE, LATENT_VARIABLE };
			case MULTIPLE_REGRESSION -> new ModelType[] { REGRESSION_INDEPENDENT_VARIABLE, REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INTERCEPT, GAUSSIAN_COPULA };
			case PROCESS -> new ModelType[] { PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, PROCESS_MODEL_QUADRATIC_EFFECT };
			case CBSEM -> new ModelType[] { CBSEM_LATENT_VARIABLE, CBSEM_LATENT_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_LATENT_VARIABLE };
			case GSCA -> new ModelType[] { GSCA_LATENT_VARIABLE, GSCA_LATENT_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, QUADRATIC_EFFECT };
		};
	}

	static Root buildModel(EditorType type) {
		Root root = ConnectionFactory.createRoot(type);
		ModelType[] types = nodeTypes(type);
		Node[] nodes = new Node[types.length];
		for (int i = 0; i < types.length; i++) {
			nodes[i] = ConnectionFactory.createNode(types[i], root, "N" + i, new Point2D(100 * i, 50 * i));
			root.addNode(nodes[i]);
		}
		Connection path = connect(root, nodes[0], nodes[1]);
		connect(root, nodes[2], nodes[1]);
		Connection toPath = connect(root, nodes[3], path.getLabelNode());
		if (type == EditorType.CBSEM) {
			Node error = ConnectionFactory.createNode(CBSEM_ERROR_TERM, root, "e_N2", new Point2D(0, 0));
			root.addNode(error);
			connect(root, error, nodes[2]).setTargetState(ConnectionState.of("0.3"));
		}

		nodes[0].setBackgroundColor("#123456");
		nodes[0].setFontBold(true);
		nodes[0].setVisible(true);
		nodes[0].setIndicatorAlignment(IndicatorAlignment.TOP);
		nodes[0].setDescription("cause");
		nodes[0].setLowerRange(ConnectionState.of("1"));
		nodes[0].setUpperExtent(ConnectionState.of("m"));
		nodes[0].setLocked(true);
		nodes[0].updateSettings(info -> info.setReliability(0.7));
		nodes[0].updateExternalLabel(label -> {
			label.setOffsetX(5);
			label.setOffsetY(-7);
			label.setFontUnderlined(true);
		});
		nodes[0].setExternalLabelPosition(new Point(3, 4));
		nodes[2].setIndicatorName("x1");
		path.addPoint(0, new Point(10, 20));
		path.addPoint(1, new Point(30, 40));
		path.setLineStyle(LineStyle.values()[LineStyle.values().length - 1]);
		path.setRoutingStyle(RoutingStyle.values()[RoutingStyle.values().length - 1]);
		path.setSourceState(ConnectionState.parse(" 0,5 "));
		path.setSourceLocked(true);
		path.updateLabel(label -> {
			label.setOffsetX(12);
			label.setFontItalic(true);
			label.setBorderColor("#FF0000");
		});
		toPath.setFontSize(15);

		root.setZoom(150);
		root.setDecimalPlaces(5);
		root.setShowGrid(false);
		root.setShowLabels(false);
		root.setNameInReport("My model");
		root.setDataFileId("data.txt");
		root.setThemeType(ThemeType.BLACK_AND_WHITE);
		root.setBackgroundColor("#EEEEEE");
		return root;
	}

	static Connection connect(Root root, Node source, Node target) {
		Connection connection = ConnectionFactory.createConnection(source, target, root);
		root.addConnection(connection);
		return connection;
	}

	static String json(Root root) {
		return new Gson().toJson(new RootWriter().write(root));
	}

	@ParameterizedTest
	@EnumSource(EditorType.class)
	void modelOfEachEditorTypeComesBackFromItsFile(EditorType type, @TempDir Path folder) throws IOException {
		Root root = buildModel(type);
		root.setDirty(true);
		Path file = folder.resolve("model." + type.getFileExtension());

		assertTrue(FileService.getInstance().save(root, file, false));
		assertFalse(root.dirtyProperty().get());
		Root loaded = FileService.getInstance().load(file);

		assertEquals(json(root), json(loaded));
		assertEquals(type, new Gson().fromJson(Files.readString(file), StoredRoot.class).getEditorType());
		// the element pointing at a connection ends at that connection's dongle
		Connection path = loaded.getConnections().get(0);
		Connection toPath = loaded.getConnections().get(2);
		assertSame(path.getLabelNode(), toPath.getTarget());
		assertSame(path, toPath.getDongleConnection());
		assertEquals(List.of(toPath), path.getLabelNode().getIncomingConnections());
		assertEquals("0.5", path.getSourceState().describe());
		assertEquals("N0 -> N1", path.describe(), "a loaded node's name is its caption");
		assertEquals(2, loaded.getNodes().get(1).getIncomingConnections().size());
	}

	@Test
	void existingFileIsKeptUnlessOverwriteIsAsked(@TempDir Path folder) throws IOException {
		Path file = Files.writeString(folder.resolve("a.splsm"), "old");

		assertFalse(FileService.getInstance().copyResource(ConnectionFactory.forEditorType(EditorType.PLS), file, false));
		assertEquals("old", Files.readString(file));
		assertTrue(FileService.getInstance().copyResource(ConnectionFactory.forEditorType(EditorType.PLS), file, true));
		assertEquals(EditorType.PLS, FileService.getInstance().load(file).getEditorType());
	}

	@Test
	void fileThatIsNoModelIsRefused(@TempDir Path folder) throws IOException {
		Path notJson = Files.writeString(folder.resolve("a.splsm"), "<root/>");
		Path noModel = Files.writeString(folder.resolve("b.splsm"), "{}");

		assertThrows(IOException.class, () -> FileService.getInstance().load(notJson));
		assertThrows(IOException.class, () -> FileService.getInstance().load(noModel));
	}

	@Test
	void connectionTypeFollowsFromTheEndTypes() {
		Root root = ConnectionFactory.createRoot(EditorType.CBSEM);
		Node lv = ConnectionFactory.createNode(CBSEM_LATENT_VARIABLE, root, "L", Point2D.ZERO);
		Node mv = ConnectionFactory.createNode(CBSEM_STANDARD_MANIFEST_VARIABLE, root, "M", Point2D.ZERO);
		Node error = ConnectionFactory.createNode(CBSEM_ERROR_TERM, root, "e", Point2D.ZERO);
		Node other = ConnectionFactory.createNode(CBSEM_ERROR_TERM, root, "f", Point2D.ZERO);

		assertEquals(CBSEM_CONNECTION_BETWEEN_LV_AND_MV, ConnectionFactory.createConnection(mv, lv, root).getModelType());
		assertEquals(CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM, ConnectionFactory.createConnection(error, mv, root).getModelType());
		Connection correlation = ConnectionFactory.createConnection(error, other, root);
		assertEquals(CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM, correlation.getModelType());
		assertEquals(correlation.getTargetDecoration(), correlation.getSourceDecoration());
		Node pls = ConnectionFactory.createNode(LATENT_VARIABLE, root, "P", Point2D.ZERO);
		assertThrows(IllegalArgumentException.class, () -> ConnectionFactory.createConnection(pls, lv, root));
	}
}
