package com.solrirel.ui.dialogs;

import com.solrirel.model.actions.Condition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The result of a node's edit dialog (ModelType.getNewEditDialog): the undoable change its APPLY
 * button made of the edited values. The caller runs it through the editor's undo manager, so one
 * undo takes the whole edit back. An edit that changed nothing gives an empty composite.
 */
@AllArgsConstructor
@Getter
public class EditDialog {

	private final Condition condition;

}
