package com.solrirel.model.graphic.behavior;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.ModelType;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.license4.EditorContext;

import java.util.List;
import java.util.Set;

/**
 * Multiple regression models: one dependent variable, independent variables and an intercept.
 * The editor has no connection tool: a new independent variable or intercept is joined to the
 * dependent variable, and a new dependent variable to the variables waiting for one. The
 * variables are data columns, so their names are not edited.
 */
public class MultipleRegressionBehavior extends AbstractModelBehavior {

	public MultipleRegressionBehavior() {
		super(ModelType.REGRESSION_DEPENDENT_VARIABLE);
	}

	@Override
	protected ModelType connectionType(Node source, Node target, CommonEditorTool editorTool) {
		if (!isOfType(target, ModelType.REGRESSION_DEPENDENT_VARIABLE)) {
			return null;
		}
		return isOfType(source, ModelType.REGRESSION_INDEPENDENT_VARIABLE) ? ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE
				: isOfType(source, ModelType.REGRESSION_INTERCEPT) ? ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT : null;
	}

	@Override
	protected Set<ModelType> effectTypes() {
		return Set.of(ModelType.GAUSSIAN_COPULA);
	}

	@Override
	public Condition createNodeCommand(Root root, Node node, EditorContext editorContext) {
		CompositeCondition command = new CompositeCondition(true);
		command.add(new NodeCreateChange(root, node));
		List<Node> dependents = root.getNodesOfTypes(ModelType.REGRESSION_DEPENDENT_VARIABLE);
		if (isOfType(node, ModelType.REGRESSION_DEPENDENT_VARIABLE)) {
			if (dependents.isEmpty()) {
				root.getNodesOfTypes(ModelType.REGRESSION_INDEPENDENT_VARIABLE, ModelType.REGRESSION_INTERCEPT).stream()
						.filter(n -> !n.hasNeighborsOfTypes(true, ModelType.REGRESSION_DEPENDENT_VARIABLE))
						.forEach(n -> command.add(connect(root, n, node)));
			}
		} else if (dependents.size() == 1) {
			command.add(connect(root, node, dependents.get(0)));
		}
		return command;
	}

	private Condition connect(Root root, Node source, Node dependent) {
		ModelType type = connectionType(source, dependent, null);
		if (type == null) {
			return null;
		}
		return new ConnectionChange2(root, newConnection(root, type, source, dependent));
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
