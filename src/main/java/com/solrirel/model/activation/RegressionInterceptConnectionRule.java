package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * The intercept of a regression model is dropped onto the dependent variable and joins it like
 * an independent variable; only one intercept is allowed.
 */
public class RegressionInterceptConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		assert source instanceof Node;
		final var intercept = RuleSupport.createNode(ModelType.REGRESSION_INTERCEPT, root, id, pos);
		return RuleSupport.createAttached(root, intercept, intercept, (Node) source);
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		if (!RuleSupport.isNodeOfType(target, ModelType.REGRESSION_DEPENDENT_VARIABLE)) {
			return ConnectionVerdict.NOT_POSSIBLE;
		}
		final var root = target.getGraphicModel();
		final boolean hasIntercept = root != null ? root.countNodes(ModelType.REGRESSION_INTERCEPT) > 0
				: ((Node) target).hasNeighborsOfTypes(true, ModelType.REGRESSION_INTERCEPT);
		return hasIntercept ? ConnectionVerdict.NOT_POSSIBLE : ConnectionVerdict.CREATE;
	}
}
