package com.solrirel.model.validation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Root;

/**
 * PLS path models: latent variables measured by manifest variables, a recursive (acyclic)
 * structural model, one interaction effect of a kind per path.
 */
public final class PlsModelValidator extends AbstractModelValidator {
	private static final ModelType[] LATENT = { ModelType.LATENT_VARIABLE };
	private static final ModelType[] MANIFEST = { ModelType.STANDARD_MANIFEST_VARIABLE };

	@Override
	protected void validateModel(Root model) {
		checkRequiredTypes(LATENT);
		checkBaseRules();
		checkConnectionsBetween(MANIFEST, LATENT);
		checkConnectionsBetween(LATENT, MANIFEST, Messages.PathModelEditor_this_latent_variable_has_no_indicators);
		checkNoConnectionsBetween(MANIFEST, LATENT);
		checkFormativeIndicators(MANIFEST, LATENT);
		checkInteractionEffects();
		markCycles();
		new ModelStructureChecks().validate(model);
	}
}
