package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.model.actions.Condition;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.license4.UiElement;
import com.solrirel.ui.startup.StartupCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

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
				StartupCheck.of(editorContext));
		if (enabledValue != null) {
			disabled.bind(Bindings.not(enabledValue));
		}
	}

	@Override
	public final BooleanExpression disabledCondition() {
		return disabled;
	}

	private BooleanProperty disabled = new SimpleBooleanProperty(false);

	private EditorContext editorContext;

	@Override
	protected void performAction(Node owner) {
		Condition command = createCondition(editorContext);
		if (command != null) {
			editorContext.execute(command);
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

		return createVisibleExpression(editorContext, StartupCheck.of(editorContext));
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

	/** The models of the editor's selected views that are of the type, in selection order, in a new list. */
	protected static <T> List<T> selected(EditorContext editorContext, Class<T> type) {
		return editorContext.getSelection().getSelectedList().stream().map(UiElement::getModel).filter(type::isInstance)
				.map(type::cast).collect(Collectors.toCollection(ArrayList::new));
	}
}
