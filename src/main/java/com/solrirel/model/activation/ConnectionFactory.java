package com.solrirel.model.activation;

import static com.solrirel.api.enums.ModelType.*;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.IndicatorSortOrder;
import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ThemeType;
import com.solrirel.model.graphic.Bounds2;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.license3.LookAndFeelServiceFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.geometry.Point2D;

/**
 * Makes new models and their elements: an empty root per editor type, nodes with the size, shape
 * and theme colours of their type, and connections whose type follows from the types of their ends.
 */
public final class ConnectionFactory {
	/**
	 * Version of the models this program writes; RootLoader migrates older ones.
	 */
	public static final double MODEL_VERSION = 4.12;

	private static final Map<Set<ModelType>, ModelType> CONNECTION_TYPES = new HashMap<>();

	static {
		link(LATENT_VARIABLE, LATENT_VARIABLE, CONNECTION_BETWEEN_LV_AND_LV);
		link(LATENT_VARIABLE, STANDARD_MANIFEST_VARIABLE, CONNECTION_BETWEEN_LV_AND_MV);
		link(REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INDEPENDENT_VARIABLE, CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		link(REGRESSION_DEPENDENT_VARIABLE, REGRESSION_INTERCEPT, CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT);
		link(PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_LATENT_VARIABLE, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV);
		link(PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_CONTROL_VARIABLE, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV);
		link(PROCESS_MODEL_LATENT_VARIABLE, PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV);
		link(PROCESS_MODEL_CONTROL_VARIABLE, PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV);
		link(CBSEM_LATENT_VARIABLE, CBSEM_LATENT_VARIABLE, CBSEM_CONNECTION_BETWEEN_LV_AND_LV);
		link(CBSEM_LATENT_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CONNECTION_BETWEEN_LV_AND_MV);
		link(CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CONNECTION_BETWEEN_MV_AND_MV);
		link(CBSEM_ERROR_TERM, CBSEM_STANDARD_MANIFEST_VARIABLE, CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM);
		link(CBSEM_ERROR_TERM, CBSEM_LATENT_VARIABLE, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM);
		link(CBSEM_ERROR_TERM, CBSEM_ERROR_TERM, CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM);
		link(GSCA_LATENT_VARIABLE, GSCA_LATENT_VARIABLE, GSCA_CONNECTION_BETWEEN_LV_AND_LV);
		link(GSCA_LATENT_VARIABLE, GSCA_STANDARD_MANIFEST_VARIABLE, GSCA_CONNECTION_BETWEEN_LV_AND_MV);
		// A connection to a connection ends at that connection's dongle.
		link(QUADRATIC_EFFECT, DONGLE, CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION);
		link(PROCESS_MODEL_QUADRATIC_EFFECT, DONGLE, CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION);
		link(GAUSSIAN_COPULA, DONGLE, CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION);
		link(LATENT_VARIABLE, DONGLE, CONNECTION_FOR_PLS_MODERATION);
		link(PROCESS_MODEL_LATENT_VARIABLE, DONGLE, CONNECTION_FOR_PROCESS_MODERATION);
		link(CBSEM_LATENT_VARIABLE, DONGLE, CBSEM_CONNECTION_FOR_MODERATION);
		link(GSCA_LATENT_VARIABLE, DONGLE, CONNECTION_FOR_GSCA_MODERATION);
	}

	private ConnectionFactory() {
	}

	private static void link(ModelType end, ModelType otherEnd, ModelType connectionType) {
		CONNECTION_TYPES.put(EnumSet.of(end, otherEnd), connectionType);
	}

	/**
	 * An empty model of the given type in the current version and the default theme.
	 */
	public static Root createRoot(EditorType editorType) {
		Root root = new Root(editorType, MODEL_VERSION);
		root.setThemeType(ThemeType.DEFAULT);
		root.setBackgroundColor("#FFFFFF00");
		return root;
	}

	/**
	 * The content of a new model file of the given type.
	 */
	public static Root forEditorType(EditorType editorType) {
		return createRoot(editorType);
	}

	/**
	 * A node of the given type at pos, not yet added to the root. Its caption and name are the
	 * given text; its defaults are those RootLoader gives a stored node that lacks them.
	 */
	public static Node createNode(ModelType type, Root root, String caption, Point2D pos) {
		Node node = new Node(root.generateId(), type);
		node.setCaption(caption);
		node.setName(caption);
		boolean lv = type.hasCharacteristic(NodeCharacteristic.LV);
		boolean small = type.hasCharacteristic(NodeCharacteristic.ERROR_TERM);
		node.setShape(type == GAUSSIAN_COPULA ? ModelType.NodeShape.OCTAGON
				: type == QUADRATIC_EFFECT || type == PROCESS_MODEL_QUADRATIC_EFFECT ? ModelType.NodeShape.HEXAGON
				: lv || small ? ModelType.NodeShape.CIRCLE : ModelType.NodeShape.RECTANGLE);
		double width = small ? 40 : lv ? 80 : type == POSTIT ? 200 : 100;
		double height = small ? 40 : lv ? 80 : type == POSTIT ? 100 : 40;
		node.setBounds(new Bounds2(pos.getX(), pos.getY(), width, height));
		node.setMargin(20);
		node.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
		node.setMeasurementModelType(MeasurementModelType.MIXED);
		if (type == LATENT_VARIABLE) {
			node.updateSettings(info -> {
				info.setReliability(1.0);
				info.setMeasurementModelWeightingMode(MeasurementModelWeightingMode.AUTOMATIC);
			});
		}
		List<GraphicStyle> styled = new ArrayList<>(List.of(node));
		node.updateExternalLabel(styled::add);
		applyTheme(root, styled);
		return node;
	}

	/**
	 * A connection from source to target, not yet added to the root.
	 *
	 * @throws IllegalArgumentException when no connection type joins the two end types
	 */
	public static Connection createConnection(Node source, Node target, Root root) {
		ModelType type = CONNECTION_TYPES.get(EnumSet.of(source.getModelType(), target.getModelType()));
		if (type == null) {
			throw new IllegalArgumentException("No connection between " + source.getModelType() + " and " + target.getModelType());
		}
		Connection connection = new Connection(root.generateId(), type, source, target);
		if (type.isCorrelationConnection()) {
			connection.setSourceDecoration(connection.getTargetDecoration());
		}
		applyTheme(root, List.of(connection, connection.getLabel()));
		return connection;
	}

	private static void applyTheme(Root root, List<GraphicStyle> elements) {
		LookAndFeelServiceFactory.getService().applyTheme(root.getThemeType(), elements, true, true);
	}
}
