package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.model.actions.Condition;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.startup.StartupCheck;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;

/**
 * An action that executes the command created by {@link #createCondition(EditorContext)} on the command stack of the
 * editor context.
 */
public abstract class EditorAction extends Action {
	/**
	 * creates a new action
	 *
	 * @param editorContext
	 *          the editor context
	 */
	EditorAction(EditorContext editorContext) {
		this.editorContext = editorContext;

		ObservableBooleanValue enabledValue = createEnabledValue(editorContext.getRoot().getEditorType(),
				editorContext.getStartupCheck());
		if (enabledValue != null) {
			disabled.bind(Bindings.not(enabledValue));
		}
	}

	@Override
	public final BooleanExpression disabledCondition() {
		return disabled;
	}

	private BooleanProperty disabled = new SimpleBooleanProperty(true);

	private EditorContext editorContext;

	@Override
	protected void performAction(Node owner) {
		Condition command = createCondition(editorContext);
		if (command != null) {
			editorContext.getCommandStack().execute(command);
		}
	}

	/**
	 * Creates the command to execute.
	 *
	 * @param editorContext
	 *          the context
	 * @return the condition created or null
	 */
	protected abstract Condition createCondition(EditorContext editorContext);

	/**
	 * Creates the enabled value for the action.
	 *
	 * @param editorType
	 *          the editor type
	 * @param startupCheck
	 *          the startup check
	 * @return the conditions value
	 */
	protected abstract ObservableBooleanValue createEnabledValue(EditorType editorType, StartupCheck startupCheck);

	@Override
	public final BooleanExpression visibleExpression() {
		if (editorContext == null) {
			return null;
		}

		return createVisibleExpression(editorContext, editorContext.getStartupCheck());
	}

	/**
	 * Returns a boolean expression that represents the visibility.
	 *
	 * @param context
	 *          the context
	 * @param startupCheck
	 *          the startup check
	 * @return the expression
	 */
	protected BooleanExpression createVisibleExpression(final EditorContext context, final StartupCheck startupCheck) {
		return null;
	}

}
