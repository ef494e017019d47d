package com.solrirel.model.activation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Control variables of PROCESS models. A new one goes on the empty canvas, onto a manifest
 * variable without a variable (which becomes its indicator), or onto an endogenous latent
 * variable, which it then controls; control variables can only be connected to endogenous
 * constructs.
 */
public class ProcessModelControlVariableConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var control = RuleSupport.createNode(ModelType.PROCESS_MODEL_CONTROL_VARIABLE, root, id, pos);
		if (source instanceof Node) {
			return RuleSupport.createAttached(root, control, control, (Node) source);
		}
		return new NodeCreateChange(root, control);
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		if (RuleSupport.isCanvasFor(target, ModelType.PROCESS_MODEL_CONTROL_VARIABLE)
				|| RuleSupport.isUnattached(target, ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE,
						ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_CONTROL_VARIABLE)) {
			return ConnectionVerdict.CREATE;
		}
		return RuleSupport.isNodeOfType(target, ModelType.PROCESS_MODEL_LATENT_VARIABLE)
				&& ((Node) target).countIncomingOfTypes(true, ModelType.PROCESS_MODEL_LATENT_VARIABLE) > 0
				? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
