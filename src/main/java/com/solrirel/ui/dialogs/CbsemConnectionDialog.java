package com.solrirel.ui.dialogs;

import com.solrirel.model.graphic.Connection;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

public class CbsemConnectionDialog extends AbstractConnectionDialog {

	private final boolean readOnly;

	/**
	 * A CB-SEM path, loading or correlation: its constraint, start value and "same for all groups".
	 * A read-only dialog disables APPLY, NEXT and PREVIOUS; the dialog has no collapsed section, so
	 * expanded changes nothing.
	 */
	public CbsemConnectionDialog(Connection connection, boolean readOnly, boolean expanded) {
		super(connection, !readOnly, !readOnly, ConnectionDialogConfiguration.builder()
				.constraints(true)
				.build());
		this.readOnly = readOnly;
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton button) {
		return readOnly && button == DialogButton.APPLY ? new SimpleBooleanProperty(true) : super.disabledWhen(button);
	}
}
