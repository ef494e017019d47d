/*
 * Simulates a primary-button mouse click instead of building an undoable command. With exactly one
 * selected UiElement the click goes to that element; otherwise it goes to the first child of the
 * editor context. The click count is 2 or 1, depending on the flag fixed at construction. Because
 * createCondition returns null, EditorAction executes nothing on the command stack.
 */
package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.actions.Condition;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.license4.UiElement;
import com.solrirel.ui.startup.StartupCheck;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.event.Event;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;

/**
 * Fires a mouse click on the single selected ui element, or on the first child of the editor otherwise.
 */
public final class EditSettingsAction2 extends EditorAction {

	/**
	 * Set once in the constructor and reused by every click this action fires.
	 */
	private boolean doubleClick;

	@Override
	public PatchedKeyCodeCombination getAccellerator() {
		return PatchedKeyCodeCombination.of(KeyCode.SPACE);
	}

	/**
	 * Creates a new EditSettingsAction2
	 *
	 * @param editorContext
	 *          the editor context
	 * @param doubleClick
	 *          whether the fired click is a double click
	 */
	public EditSettingsAction2(EditorContext editorContext, boolean doubleClick) {
		super(editorContext);
		this.doubleClick = doubleClick;
	}

	@Override
	protected Condition createCondition(EditorContext editorContext) {
		final List<UiElement> selectedElements = editorContext.getSelection().getSelectedOfType(UiElement.class);
		// A single selection is required to target an element; with none or several, the else
		// branch clicks the editor's first child. The selected element must be a Control, or the
		// cast throws ClassCastException.
		if (selectedElements.size() == 1) {
			final Control ce = (Control) selectedElements.get(0);
			// All coordinates are 0, and the booleans mark no modifier keys, the primary button as
			// down and the event as synthesized.
			final Event clickEvent = new MouseEvent(MouseEvent.MOUSE_CLICKED,
					0,
					0,
					0,
					0,
					MouseButton.PRIMARY,
					doubleClick ? 2 : 1,
					false,
					false,
					false,
					false,
					true,
					false,
					false,
					true,
					false,
					false,
					new PickResult(ce, 0, 0));
			Event.fireEvent(ce, clickEvent);
		} else {
			final Event clickEvent = new MouseEvent(MouseEvent.MOUSE_CLICKED,
					0,
					0,
					0,
					0,
					MouseButton.PRIMARY,
					doubleClick ? 2 : 1,
					false,
					false,
					false,
					false,
					true,
					false,
					false,
					true,
					false,
					false,
					new PickResult(editorContext, 0, 0));
			// The pick result names the editor context, while the event is dispatched to its first
			// child; if there are no children, get(0) throws IndexOutOfBoundsException.
			Event.fireEvent(editorContext.getChildrenUnmodifiable().get(0), clickEvent);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrirel.actions.Action#getIcon()
	 */
	@Override
	public SmartIcon getIcon() {
		return SmartIcon.ellipsisH;
	}

	/*
	 * (non-Javadoc)
	 * @see com.solrirel.actions.Action#getTitle()
	 */
	@Override
	public ITranslationKey getTitle() {
		return Messages.EditSettingsHandler_edit_settings;
	}

	@Override
	protected ObservableBooleanValue createEnabledValue(EditorType editorType, StartupCheck startupCheck) {
		return new SimpleBooleanProperty(true);
	}

}
