package com.solrirel.model.validation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Root;

/**
 * PROCESS models: latent and control variables measured by manifest variables, an acyclic model,
 * control variables only on endogenous constructs, one interaction effect of a kind per path.
 */
public final class ProcessModelValidator extends AbstractModelValidator {
	private static final ModelType[] LATENT = { ModelType.PROCESS_MODEL_LATENT_VARIABLE };
	private static final ModelType[] MEASURED = { ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_CONTROL_VARIABLE };
	private static final ModelType[] HOLDERS = { ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_CONTROL_VARIABLE,
			ModelType.PROCESS_MODEL_QUADRATIC_EFFECT };
	private static final ModelType[] MANIFEST = { ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE };

	@Override
	protected void validateModel(Root model) {
		checkRequiredTypes(LATENT);
		checkBaseRules();
		checkConnectionsBetween(MANIFEST, HOLDERS);
		checkConnectionsBetween(MEASURED, MANIFEST, Messages.PathModelEditor_this_latent_variable_has_no_indicators);
		checkNoConnectionsBetween(MANIFEST, HOLDERS);
		checkControlVariables();
		checkInteractionEffects();
		markCycles();
		new ModelStructureChecks().validate(model);
	}

	/**
	 * A control variable points at endogenous constructs only: latent variables another latent
	 * variable points at.
	 */
	private void checkControlVariables() {
		model.getConnections(ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV).stream()
				.filter(c -> c.getTarget().countIncomingOfTypes(true, LATENT) == 0)
				.forEach(c -> mark(c, Messages.PathModelEditor_control_variables_can_only_be_connected_to_endogenous_constructs));
	}
}
