package com.solrirel.model.activation;

import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import javafx.geometry.Point2D;

/**
 * Manifest variables of CB-SEM models; the id is the indicator's name. An indicator dropped onto a
 * latent variable becomes a manifest variable of it; a reflective one also gets its error term.
 */
public class CbsemStandardManifestVariableConnectionRule implements ConnectionRule {

	@Override
	public Condition buildCondition(final Root root, final GraphicModel source, final Point2D pos, final String id) {
		final var indicator = RuleSupport.createNode(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, root, id, pos);
		indicator.setIndicatorName(id);
		assert source instanceof Node;
		final var latent = (Node) source;
		final var condition = RuleSupport.createIndicator(root, indicator, latent);
		if (latent.getMeasurementModelType() != MeasurementModelType.FORMATIVE) {
			condition.add(new ErrorTermConnectionRule().buildCondition(root, indicator, pos, id));
		}
		return condition;
	}

	@Override
	public ConnectionVerdict checkConnection(final GraphicModel target) {
		return RuleSupport.isNodeOfType(target, ModelType.CBSEM_LATENT_VARIABLE) ? ConnectionVerdict.CREATE : ConnectionVerdict.NOT_POSSIBLE;
	}
}
