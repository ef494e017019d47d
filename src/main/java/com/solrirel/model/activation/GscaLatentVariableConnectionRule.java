package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Latent variables of GSCA models. A new one goes on the empty canvas, or onto a manifest variable that has no latent
 * variable yet, which then becomes its (reflective) indicator.
 */
public class GscaLatentVariableConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var latent = RuleSupport.createNode(ModelType.GSCA_LATENT_VARIABLE, root, id, pos);
		if (source instanceof Node) {
			return RuleSupport.createAttached(root, latent, latent, (Node) source);
		}
		return new NodeCreateChange(root, latent);
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isCanvasFor(target, ModelType.GSCA_LATENT_VARIABLE)
				|| RuleSupport.isUnattached(target, ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, ModelType.GSCA_LATENT_VARIABLE)
				? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
