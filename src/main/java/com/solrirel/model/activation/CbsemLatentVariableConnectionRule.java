package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Latent variables of CB-SEM models. A new one goes on the empty canvas, or onto a manifest
 * variable that has no latent variable yet: that one becomes its reflective indicator and gets
 * the error term a reflective indicator needs.
 */
public class CbsemLatentVariableConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var latent = RuleSupport.createNode(ModelType.CBSEM_LATENT_VARIABLE, root, id, pos);
		if (!(source instanceof Node)) {
			return new NodeCreateChange(root, latent);
		}
		final var indicator = (Node) source;
		final var condition = RuleSupport.createAttached(root, latent, latent, indicator);
		if (!indicator.hasNeighborsOfTypes(true, ModelType.CBSEM_ERROR_TERM)) {
			condition.add(new ErrorTermConnectionRule().buildCondition(root, indicator, pos, id));
		}
		return condition;
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isCanvasFor(target, ModelType.CBSEM_LATENT_VARIABLE)
				|| RuleSupport.isUnattached(target, ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, ModelType.CBSEM_LATENT_VARIABLE)
				? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
