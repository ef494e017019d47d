package com.solrirel.model.graphic;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.bootstrap.AnalysisInputFactory;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The regression input of a drawn multiple regression model and its data: the dependent variable,
 * the independent variables joined to it, whether an intercept is joined to it, and the
 * independent variables whose path carries a Gaussian copula. A model without exactly one
 * dependent variable or without independent variables is refused.
 */
public class RegressionModelInput implements AnalysisInputFactory {

	private final IManifestVariable dependent;
	private final List<IManifestVariable> independents = new ArrayList<>();
	private final boolean intercept;
	private final List<IManifestVariable> copulas = new ArrayList<>();

	public RegressionModelInput(Root root) {
		List<Node> dependents = root.getNodes(ModelType.REGRESSION_DEPENDENT_VARIABLE);
		if (dependents.size() != 1) {
			refuse(dependents.isEmpty() ? Messages.PathModelEditor_the_dependent_variable_is_missing
					: Messages.PathModelEditor_there_are_more_than_one_dependent_variables);
		}
		Node node = dependents.get(0);
		dependent = new PlsModelInput.NodeManifestVariable(node);
		Map<Node, IManifestVariable> variables = new LinkedHashMap<>();
		root.getNodes(ModelType.REGRESSION_INDEPENDENT_VARIABLE).stream()
				.filter(n -> n.hasNeighborsOfTypes(true, ModelType.REGRESSION_DEPENDENT_VARIABLE))
				.forEach(n -> variables.put(n, new PlsModelInput.NodeManifestVariable(n)));
		independents.addAll(variables.values());
		for (Connection c : root.getConnections(ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION)) {
			Connection path = c.getDongleConnection();
			if (path != null && variables.containsKey(path.getSource()) && !copulas.contains(variables.get(path.getSource()))) {
				copulas.add(variables.get(path.getSource()));
			}
		}
		if (independents.isEmpty()) {
			refuse(Messages.PathModelEditor_independent_variables_are_missing);
		}
		intercept = root.getNodes(ModelType.REGRESSION_INTERCEPT).stream()
				.anyMatch(n -> n.hasNeighborsOfTypes(true, ModelType.REGRESSION_DEPENDENT_VARIABLE));
	}

	private static void refuse(ITranslationKey message) {
		throw new IllegalArgumentException(message.translation() != null ? message.translation() : message.name());
	}

	@Override
	public List<IManifestVariable> getManifestVariables() {
		List<IManifestVariable> variables = new ArrayList<>(independents);
		variables.add(dependent);
		return variables;
	}

	/** Covariances (data null) give no cases to regress on. */
	@Override
	public AbstractAnalysis createInput(Matrix<String, IManifestVariable> cases, double[] caseWeights) {
		if (cases == null) {
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		Map<RandomSeedEnum, RandomSource> sources = new EnumMap<>(RandomSeedEnum.class);
		sources.put(RandomSeedEnum.FIXED, RandomSource.fixed());
		sources.put(RandomSeedEnum.RANDOM, RandomSource.random());
		RegressionInput input = new RegressionInput(cases, dependent, independents, intercept, copulas, sources);
		input.setCaseWeights(caseWeights);
		return input;
	}
}
