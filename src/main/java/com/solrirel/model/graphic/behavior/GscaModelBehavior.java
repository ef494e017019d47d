package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

import java.util.Set;

/**
 * GSCA models: the connection tool joins two latent variables, or a latent variable and the path
 * between two others (a moderation).
 */
public class GscaModelBehavior extends AbstractModelBehavior {

	public GscaModelBehavior() {
		super(ModelType.GSCA_LATENT_VARIABLE);
	}

	@Override
	protected ModelType connectionType(Node source, Node target, CommonEditorTool editorTool) {
		if (editorTool != CommonEditorTool.CONNECTION || !isOfType(source, ModelType.GSCA_LATENT_VARIABLE)) {
			return null;
		}
		if (isOfType(target, ModelType.GSCA_LATENT_VARIABLE)) {
			return ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV;
		}
		return isDongleOf(target, source, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV) ? ModelType.CONNECTION_FOR_GSCA_MODERATION : null;
	}

	@Override
	protected Set<ModelType> effectTypes() {
		return Set.of(ModelType.QUADRATIC_EFFECT, ModelType.GAUSSIAN_COPULA);
	}
}
