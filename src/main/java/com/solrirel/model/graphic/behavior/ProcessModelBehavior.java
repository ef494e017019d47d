package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

import java.util.Set;

/**
 * PROCESS models: the connection tool joins two latent variables, a control variable to a latent
 * variable, or a latent variable to the path between two others (a moderation).
 */
public class ProcessModelBehavior extends AbstractModelBehavior {

	public ProcessModelBehavior() {
		super(ModelType.PROCESS_MODEL_LATENT_VARIABLE);
	}

	@Override
	protected ModelType connectionType(Node source, Node target, CommonEditorTool editorTool) {
		if (editorTool != CommonEditorTool.CONNECTION || !isOfType(target, ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.DONGLE)) {
			return null;
		}
		if (isOfType(source, ModelType.PROCESS_MODEL_CONTROL_VARIABLE)) {
			return isOfType(target, ModelType.PROCESS_MODEL_LATENT_VARIABLE) ? ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV : null;
		}
		if (!isOfType(source, ModelType.PROCESS_MODEL_LATENT_VARIABLE)) {
			return null;
		}
		if (isOfType(target, ModelType.PROCESS_MODEL_LATENT_VARIABLE)) {
			return ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV;
		}
		return isDongleOf(target, source, ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV)
				? ModelType.CONNECTION_FOR_PROCESS_MODERATION : null;
	}

	@Override
	protected Set<ModelType> effectTypes() {
		return Set.of(ModelType.PROCESS_MODEL_QUADRATIC_EFFECT, ModelType.GAUSSIAN_COPULA);
	}
}
