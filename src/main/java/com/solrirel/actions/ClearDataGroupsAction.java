/*
 * Toolbar action that removes every data group from the shared data file editor model, asking the
 * user to confirm first when more than two groups exist.
 */
package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.RingIconBackgroundColor;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.datafileeditor.DataFileEditorModel;
import com.solrirel.ui.dialogs2.Dialogs;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

public class ClearDataGroupsAction extends Action {

	/**
	 * The same singleton feeds both the disabled binding and the clear call, so the enabled state
	 * follows the groups this action removes.
	 */
	private DataFileEditorModel editor = DataFileEditorModel.getInstance();

	@Override
	public BooleanExpression disabledCondition() {
		// Disabled while no data file is loaded or the group list is empty; the size binding
		// updates whenever groups are added or removed.
		return editor.dataFileLoadedProperty().not()
				.or(Bindings.size(editor.getGroups()).isEqualTo(0));
	}

	@Override
	protected void performAction(Node sourceNode) {
		// With one or two groups the clear runs at once; with three or more only a YES answer
		// clears, and any other answer leaves the groups untouched.
		if (editor.getGroups().size() > 2) {
			Dialogs.DialogAnswer answ = Dialogs.confirm(Messages.DataFileEditor_clear_groups_confirmation);
			switch (answ) {
			case YES:
				editor.clearGroups();
				break;
			default:
				break;
			}
		} else
			editor.clearGroups();
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.trash;
	}
	
	@Override	 
	public SmartIcon getRingIcon() {
		return SmartIcon.withBackground(getIcon(), RingIconBackgroundColor.RING_08);
	}
	
	@Override
	public ITranslationKey getTitle() {
		return Messages.MainToolbar_clear_data_groups;
	}
}
