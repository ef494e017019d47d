package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Manifest variables of PLS models. An indicator dropped onto a latent variable becomes a manifest variable of it; the id is
 * the indicator's name.
 */
public class StandardManifestVariableConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		assert source instanceof Node;
		final var indicator = RuleSupport.createNode(ModelType.STANDARD_MANIFEST_VARIABLE, root, id, pos);
		indicator.setIndicatorName(id);
		return RuleSupport.createIndicator(root, indicator, (Node) source);
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isNodeOfType(target, ModelType.LATENT_VARIABLE) ? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
