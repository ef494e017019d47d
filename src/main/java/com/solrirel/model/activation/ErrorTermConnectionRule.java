/*
 * Decides whether a CBSEM node may receive an error term and builds the change that adds one.
 * checkConnection filters the target by type, by whether it already has an error-term neighbour
 * and by its neighbours, and buildCondition returns a composite of two changes: creating the
 * error-term node, then connecting it to the source node. The error term's id comes from
 * errorTermId, so each node name maps to one fixed id.
 */
package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Point2D;

public class ErrorTermConnectionRule implements ConnectionRule {

	/**
	 * Node types that can carry an error term; checkConnection rejects every other type before its
	 * per-type checks.
	 */
	private static Set<ModelType> allowedModelTypes = new HashSet<>(List.of(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelType.CBSEM_LATENT_VARIABLE));

	/**
	 * Built from the node's name, e.g. a node named "x1" gives "e_x1", so two nodes with the same
	 * name produce the same id.
	 */
	public static String errorTermId(final Node node) {
		return "e_" + node.getName();
	}

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		assert source != null && source instanceof Node;
		final var node = (Node) source;
		final var c = new CompositeCondition(true);
		final var nodeError = ConnectionFactory.createNode(ModelType.CBSEM_ERROR_TERM, root, errorTermId(node), pos);
		nodeError.setName("");
		// Starts from the source node's position moved 150 up, e.g. a node at (200, 400) gives
		// origin (200, 250), and besideOthers then adjusts those bounds against the root's other
		// nodes.
		nodeError.setBounds(RuleSupport.besideOthers(root, nodeError.getBounds().withOrigin(node.getX(), node.getY() - 150.0)));
		c.add(new NodeCreateChange(root, nodeError));

		final var errorTermConnection = ConnectionFactory.createConnection(nodeError, node, root);
		c.add(new ConnectionChange2(root, errorTermConnection));

		return c;
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		if (!(target instanceof Node)) {
			return ConnectionVerdict.NOT_POSSIBLE;
		}

		// The type check and the single-error-term check come first, so both branches below only
		// see nodes of an allowed type with no error-term neighbour yet.
		final var node = (Node) target;
		if (!allowedModelTypes.contains(node.getModelType()) ||
				// Only one error term per node.
				node.hasNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM)) {
			return ConnectionVerdict.NOT_POSSIBLE;
		}

		// Add error term to manifest:
		if (node.getModelType() == ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE) {
			// The count is compared with zero, so one latent neighbour is enough; a manifest with
			// no latent neighbour gets NOT_POSSIBLE.
			final var hasMinTwoInLatent = node.countAllNeighborsOfTypes(true, ModelType.CBSEM_LATENT_VARIABLE) > 0;
			return hasMinTwoInLatent ? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
		}

		// Add error term to latent:
		if (node.getModelType() == ModelType.CBSEM_LATENT_VARIABLE) {
			// Trace: any manifest or latent neighbour gives CREATE; with none, any incoming edge
			// from those types gives NOT_POSSIBLE; otherwise CREATE.
			final var hasMinTwoEdges = node.countAllNeighborsOfTypes(true, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelType.CBSEM_LATENT_VARIABLE) > 0;
			final var hasEdgeToDependentLatent = node.countIncomingOfTypes(true, new ModelType[] { ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelType.CBSEM_LATENT_VARIABLE }) > 0;
			return hasMinTwoEdges ? ConnectionVerdict.CREATE
					: hasEdgeToDependentLatent ? ConnectionVerdict.NOT_POSSIBLE
					: ConnectionVerdict.CREATE;
		}

		// With the two types in allowedModelTypes both handled above, this is only reached if that
		// set gains another type.
		return ConnectionVerdict.NOT_POSSIBLE;
	}
}
