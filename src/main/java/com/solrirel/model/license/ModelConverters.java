package com.solrirel.model.license;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Point2D;

/**
 * Converts a model to another editor type. The latent variables, their indicators and the notes
 * become the target type's ones (caption, position, indicator); the regular connections between
 * them are made again, of the type the target's end types call for. Other elements (error terms,
 * interaction and copula terms, correlations) are left to the target's editor.
 */
public final class ModelConverters {

	/** Converts a model of one editor type to a new model of another. */
	@FunctionalInterface
	public interface Converter {
		Root convert(Root root);
	}

	private static final List<EditorType> CONVERTIBLE = List.of(EditorType.PLS, EditorType.CBSEM, EditorType.GSCA,
			EditorType.PROCESS);

	/** Latent variable and indicator type of each convertible editor type. */
	private static final Map<EditorType, ModelType[]> ROLES = Map.of(
			EditorType.PLS, new ModelType[] { ModelType.LATENT_VARIABLE, ModelType.STANDARD_MANIFEST_VARIABLE },
			EditorType.CBSEM, new ModelType[] { ModelType.CBSEM_LATENT_VARIABLE, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE },
			EditorType.GSCA, new ModelType[] { ModelType.GSCA_LATENT_VARIABLE, ModelType.GSCA_STANDARD_MANIFEST_VARIABLE },
			EditorType.PROCESS, new ModelType[] { ModelType.PROCESS_MODEL_LATENT_VARIABLE,
					ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE });

	private ModelConverters() {
	}

	/**
	 * The licensed editor types a model of the given type converts to, in display order; none for a
	 * type that does not convert.
	 */
	public static EditorType[] getTargetEditorTypes(EditorType from) {
		List<EditorType> licensed = Arrays.asList(EditorType.activeValues());
		return Arrays.stream(EditorType.sortedValues())
				.filter(type -> CONVERTIBLE.contains(from) && type != from && CONVERTIBLE.contains(type) && licensed.contains(type))
				.toArray(EditorType[]::new);
	}

	/** @throws IllegalArgumentException for a pair of types that does not convert */
	public static Converter getConverter(EditorType from, EditorType to) {
		if (from == to || !CONVERTIBLE.contains(from) || !CONVERTIBLE.contains(to)) {
			throw new IllegalArgumentException("No conversion from " + from + " to " + to);
		}
		return root -> convert(root, ROLES.get(from), ROLES.get(to), to);
	}

	private static Root convert(Root source, ModelType[] fromRoles, ModelType[] toRoles, EditorType to) {
		Root target = ConnectionFactory.forEditorType(to);
		target.setDataFileId(source.getDataFileId());
		if (source.getIndicatorDetails() != null) {
			target.setIndicatorDetails(source.getIndicatorDetails());
		}
		Map<Node, Node> copies = new HashMap<>();
		for (Node node : source.getNodes()) {
			ModelType type = node.getModelType() == ModelType.POSTIT ? ModelType.POSTIT
					: node.getModelType() == fromRoles[0] ? toRoles[0] : node.getModelType() == fromRoles[1] ? toRoles[1] : null;
			if (type != null) {
				Node copy = ConnectionFactory.createNode(type, target,
						node.getCaption(), new Point2D(node.getBounds().getX(), node.getBounds().getY()));
				copy.setName(node.getName());
				copy.indicatorNameProperty().set(node.getIndicatorName());
				target.addNode(copy);
				copies.put(node, copy);
			}
		}
		for (Connection connection : source.getConnections()) {
			Node fromCopy = copies.get(connection.getSource());
			Node toCopy = copies.get(connection.getTarget());
			if (fromCopy != null && toCopy != null && connection.getModelType().isRegularConnection()) {
				try {
					target.addConnection(ConnectionFactory.createConnection(fromCopy, toCopy, target));
				} catch (IllegalArgumentException noSuchConnection) {
					// the target type has no connection between these elements
				}
			}
		}
		return target;
	}
}
