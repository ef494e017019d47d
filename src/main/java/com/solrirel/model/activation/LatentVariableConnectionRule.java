package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Latent variables of PLS models. A new one goes on the empty canvas, or onto a manifest variable that has no latent
 * variable yet, which then becomes its (reflective) indicator.
 */
public class LatentVariableConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var latent = RuleSupport.createNode(ModelType.LATENT_VARIABLE, root, id, pos);
		if (source instanceof Node) {
			return RuleSupport.createAttached(root, latent, latent, (Node) source);
		}
		return new NodeCreateChange(root, latent);
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isCanvasFor(target, ModelType.LATENT_VARIABLE)
				|| RuleSupport.isUnattached(target, ModelType.STANDARD_MANIFEST_VARIABLE, ModelType.LATENT_VARIABLE)
				? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
