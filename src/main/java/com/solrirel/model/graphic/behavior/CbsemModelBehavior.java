package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.activation.ErrorTermConnectionRule;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;

import java.util.Set;

import javafx.geometry.Point2D;

/**
 * CB-SEM models. The connection tool draws regressions and loadings between latent and manifest
 * variables, or a moderation of a regression; the correlation tool draws correlations between
 * latent variables, manifest variables and error terms. Error terms come from their rule and go
 * with the variable they belong to.
 */
public class CbsemModelBehavior extends AbstractModelBehavior {

	private static final ModelType LV = ModelType.CBSEM_LATENT_VARIABLE;
	private static final ModelType MV = ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE;
	private static final ModelType ET = ModelType.CBSEM_ERROR_TERM;

	public CbsemModelBehavior() {
		super(LV);
	}

	@Override
	protected ModelType connectionType(Node source, Node target, CommonEditorTool editorTool) {
		if (editorTool == CommonEditorTool.CONNECTION) {
			if (isOfType(source, LV) && isOfType(target, LV)) {
				return ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV;
			}
			if (isOfType(source, LV, MV) && isOfType(target, LV, MV)) {
				return isOfType(source, MV) && isOfType(target, MV) ? ModelType.CBSEM_CONNECTION_BETWEEN_MV_AND_MV
						: ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV;
			}
			return isOfType(source, LV) && isDongleOf(target, source, ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV)
					? ModelType.CBSEM_CONNECTION_FOR_MODERATION : null;
		}
		if (editorTool == CommonEditorTool.CBSEM_CORRELATION_CONNECTION && isOfType(source, LV, MV, ET) && isOfType(target, LV, MV, ET)) {
			if (isOfType(source, ET) || isOfType(target, ET)) {
				Node other = isOfType(source, ET) ? target : source;
				return isOfType(other, ET) ? ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM
						: isOfType(other, LV) ? ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV
						: ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV;
			}
			return isOfType(source, LV) && isOfType(target, LV) ? ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV
					: isOfType(source, MV) && isOfType(target, MV) ? ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV
					: ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV;
		}
		return null;
	}

	/**
	 * A regression or loading makes its target a variable that needs an error term; one is added
	 * with the connection when the target has none yet.
	 */
	@Override
	public CompositeCondition createConnectCommand(Node startNode, Node endNode, CommonEditorTool editorTool) {
		CompositeCondition command = super.createConnectCommand(startNode, endNode, editorTool);
		if (command != null && editorTool == CommonEditorTool.CONNECTION && isOfType(endNode, LV, MV)
				&& !endNode.hasNeighborsOfTypes(true, ET)) {
			Root root = startNode.getModel();
			command.add(new ErrorTermConnectionRule().buildCondition(root, endNode,
					new Point2D(endNode.getX(), endNode.getY()), ErrorTermConnectionRule.errorTermId(endNode)));
		}
		return command;
	}

	/**
	 * A parameter with a constraint (a fixed value or an equality name) shows it on its connection.
	 */
	@Override
	public String getConnectionLabel(Connection connection) {
		return connection.getModelType().hasCharacteristic(NodeCharacteristic.USES_CONSTRAINTS) && connection.getSourceState().isDefined()
				? connection.getSourceState().describe() : null;
	}

	@Override
	protected Set<ModelType> effectTypes() {
		return Set.of();
	}
}
