package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Quadratic effects of PROCESS models. It is dropped onto a connection from an independent to a
 * dependent variable and points at that connection; a connection takes one effect of this kind.
 */
public class ProcessModelQuadraticEffectConnectionRule implements ConnectionRule {

	private static final ModelType[] TARGET_CONNECTION_TYPES = {
			ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV };

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var connection = RuleSupport.connectionOf(source);
		assert connection != null;
		final var effect = RuleSupport.createNode(ModelType.PROCESS_MODEL_QUADRATIC_EFFECT, root, id, pos);
		return RuleSupport.createAttached(root, effect, effect, connection.getLabelNode());
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isFreeConnection(RuleSupport.connectionOf(target), ModelType.PROCESS_MODEL_QUADRATIC_EFFECT, TARGET_CONNECTION_TYPES)
				? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
