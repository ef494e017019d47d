package com.solrirel.model.validation;

import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Multiple regression models: exactly one dependent variable, at least one independent variable,
 * at most one intercept, every independent variable and the intercept joined to the dependent
 * one, each data column used once.
 */
public final class MultipleRegressionValidator extends AbstractModelValidator {
	private static final ModelType DEPENDENT = ModelType.REGRESSION_DEPENDENT_VARIABLE;
	private static final ModelType[] PREDICTORS = { ModelType.REGRESSION_INDEPENDENT_VARIABLE, ModelType.REGRESSION_INTERCEPT };

	@Override
	protected void validateModel(Root model) {
		List<Node> dependents = model.getNodesOfTypes(DEPENDENT);
		if (dependents.isEmpty()) {
			mark(model, Messages.PathModelEditor_the_dependent_variable_is_missing);
		} else if (dependents.size() > 1) {
			dependents.forEach(n -> mark(n, Messages.PathModelEditor_there_are_more_than_one_dependent_variables));
		}
		if (model.countNodes(ModelType.REGRESSION_INDEPENDENT_VARIABLE) == 0) {
			mark(model, Messages.PathModelEditor_independent_variables_are_missing);
			dependents.forEach(n -> mark(n, Messages.PathModelEditor_independent_variables_are_missing));
		}
		List<Node> intercepts = model.getNodesOfTypes(ModelType.REGRESSION_INTERCEPT);
		if (intercepts.size() > 1) {
			intercepts.forEach(n -> mark(n, Messages.PathModelEditor_only_one_intercept_is_allowed));
		}
		checkBaseRules();
		checkAllowedTypes(ModelType.REGRESSION_DEPENDENT_VARIABLE, ModelType.REGRESSION_INDEPENDENT_VARIABLE);
		checkConnectionsBetween(PREDICTORS, new ModelType[] { DEPENDENT },
				Messages.PathModelEditor_the_variable_is_not_connected_to_the_dependent_variable);
		checkExclusiveType(DEPENDENT);
		checkDuplicateIndependents();
	}

	private void checkDuplicateIndependents() {
		Set<String> names = new HashSet<>();
		model.getNodesOfTypes(ModelType.REGRESSION_INDEPENDENT_VARIABLE).stream()
				.filter(n -> n.getIndicatorName() != null && !names.add(n.getIndicatorName()))
				.forEach(n -> mark(n, Messages.PathModelEditor_this_manifest_variable_is_already_used));
	}
}
