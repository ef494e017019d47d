package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Gaussian copulas (endogeneity of the independent variable), in PLS, PROCESS, GSCA and regression
 * models. It is dropped onto a connection from an independent to a dependent variable and points
 * at that connection; a connection takes one effect of this kind.
 */
public class GaussianCopulaConnectionRule implements ConnectionRule {

	private static final ModelType[] TARGET_CONNECTION_TYPES = {
			ModelType.CONNECTION_BETWEEN_LV_AND_LV,
			ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV,
			ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV,
			ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE };

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var connection = RuleSupport.connectionOf(source);
		assert connection != null;
		final var effect = RuleSupport.createNode(ModelType.GAUSSIAN_COPULA, root, id, pos);
		return RuleSupport.createAttached(root, effect, effect, connection.getLabelNode());
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isFreeConnection(RuleSupport.connectionOf(target), ModelType.GAUSSIAN_COPULA, TARGET_CONNECTION_TYPES)
				? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
