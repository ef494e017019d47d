package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Node;

import java.util.Set;

/**
 * PLS path models: the connection tool joins two latent variables, or a latent variable and the
 * path between two others (a moderation). Indicators, quadratic effects and copulas come from
 * their connection rules.
 */
public class PlsModelBehavior extends AbstractModelBehavior {

	public PlsModelBehavior() {
		super(ModelType.LATENT_VARIABLE);
	}

	@Override
	protected ModelType connectionType(Node source, Node target, CommonEditorTool editorTool) {
		if (editorTool != CommonEditorTool.CONNECTION || !isOfType(source, ModelType.LATENT_VARIABLE)) {
			return null;
		}
		if (isOfType(target, ModelType.LATENT_VARIABLE)) {
			return ModelType.CONNECTION_BETWEEN_LV_AND_LV;
		}
		return isDongleOf(target, source, ModelType.CONNECTION_BETWEEN_LV_AND_LV) ? ModelType.CONNECTION_FOR_PLS_MODERATION : null;
	}

	@Override
	protected Set<ModelType> effectTypes() {
		return Set.of(ModelType.QUADRATIC_EFFECT, ModelType.GAUSSIAN_COPULA);
	}
}
