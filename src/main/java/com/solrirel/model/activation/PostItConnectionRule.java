package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Post-it notes stand alone: they go on the empty canvas and attach to no element.
 */
public class PostItConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		return new NodeCreateChange(root, RuleSupport.createNode(ModelType.POSTIT, root, id, pos));
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isCanvasFor(target, ModelType.POSTIT) ? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
