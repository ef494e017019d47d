package com.solrirel.model.integrity;

import static com.solrirel.api.enums.ModelType.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.model.StoredRoot;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Point2D;

import org.junit.jupiter.api.Test;

/**
 * Version migrations and defaults of RootLoader, on stored models made through RootWriter.
 */
class RootLoaderTest {

	static Root load(Root root, Consumer<StoredRoot> change) {
		StoredRoot stored = new RootWriter().write(root);
		change.accept(stored);
		return new RootLoader().load(stored);
	}

	@Test
	void backgroundBecomesTransparentBefore4097() {
		Root root = ConnectionFactory.createRoot(EditorType.PLS);
		root.setBackgroundColor("#ABCDEF");

		assertEquals("#FFFFFF00", load(root, s -> s.setVersion(4.09)).getBackgroundColor());
		assertEquals("#ABCDEF", load(root, s -> s.setVersion(4.097)).getBackgroundColor());
	}

	@Test
	void sharedGaussianCopulaIsSplitBefore4109() {
		Root root = ConnectionFactory.createRoot(EditorType.PLS);
		Node x1 = add(root, LATENT_VARIABLE, "X1", 0);
		Node x2 = add(root, LATENT_VARIABLE, "X2", 100);
		Node y = add(root, LATENT_VARIABLE, "Y", 200);
		Node copula = add(root, GAUSSIAN_COPULA, "GC", 300);
		Connection first = ModelFileTest.connect(root, x1, y);
		Connection second = ModelFileTest.connect(root, x2, y);
		ModelFileTest.connect(root, copula, first.getLabelNode());
		ModelFileTest.connect(root, copula, second.getLabelNode());

		Root migrated = load(root, s -> s.setVersion(4.1));
		List<Node> copulas = migrated.getNodesOfTypes(GAUSSIAN_COPULA);
		assertEquals(2, copulas.size());
		copulas.forEach(n -> assertEquals(1, n.connectionsSet().size()));
		// which of the two connections moves to the new node is not fixed
		Node added = copulas.stream().filter(n -> "GC".equals(n.getDescription())).findFirst().orElseThrow();
		Connection moved = added.connectionsSet().iterator().next();
		assertEquals(moved.getTarget().getDongleConnection().getSource().getCaption() + " -> Y", added.getCaption());
		assertEquals(copula.getX() + copula.getWidth() + 10, added.getX());
		assertSame(migrated, added.getModel());

		assertEquals(1, load(root, s -> s.setVersion(4.109)).getNodesOfTypes(GAUSSIAN_COPULA).size());
	}

	@Test
	void elementsWithoutColoursGetThoseOfTheThemeBefore411() {
		Root root = ConnectionFactory.createRoot(EditorType.CBSEM);
		add(root, CBSEM_LATENT_VARIABLE, "L", 0);
		add(root, CBSEM_STANDARD_MANIFEST_VARIABLE, "M", 100).setBorderColor("#FF0000");
		Consumer<StoredRoot> dropColours = s -> s.getNodes().forEach(n -> n.setBackgroundColor(null));

		Root migrated = load(root, dropColours.andThen(s -> s.setVersion(4.1)));
		migrated.getNodes().forEach(n -> assertEquals(root.findNode(n.getId()).getBackgroundColor(), n.getBackgroundColor()));
		assertEquals("#FF0000", migrated.getNodes().get(1).getBorderColor());

		Root current = load(root, dropColours.andThen(s -> s.setVersion(4.11)));
		current.getNodes().forEach(n -> assertNull(n.getBackgroundColor()));
	}

	@Test
	void missingSettingsGetDefaults() {
		Root loaded = load(ConnectionFactory.createRoot(EditorType.GSCA), s -> {
			s.setZoom(5.0);
			s.setGridSize(null);
			s.setNameInReport(null);
			s.setIndicatorFilter(null);
			s.setVersion(null);
		});

		assertEquals(100, loaded.getZoom());
		assertEquals(10, loaded.getDecimalPlaces());
		assertEquals(Messages.Report_graphic.translation(), loaded.getNameInReport());
		assertEquals(ConnectionFactory.createRoot(EditorType.GSCA).getIndicatorFilter(), loaded.getIndicatorFilter());
		assertEquals(ConnectionFactory.MODEL_VERSION, loaded.getVersion());
	}

	static Node add(Root root, ModelType type, String caption, double x) {
		Node node = ConnectionFactory.createNode(type, root, caption, new Point2D(x, 0));
		root.addNode(node);
		return node;
	}
}
