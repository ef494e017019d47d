package com.solrirel.ui.dialogs;

import com.solrirel.model.graphic.Connection;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;

public class CbsemModerationConnectionDialog extends AbstractConnectionDialog {

	private final boolean readOnly;

	/**
	 * A CB-SEM moderation: how the interaction term is built from the indicators (product
	 * indicators, mean centring …). Read-only and expanded as in CbsemConnectionDialog.
	 */
	public CbsemModerationConnectionDialog(Connection connection, boolean readOnly, boolean expanded) {
		super(connection, !readOnly, !readOnly, ConnectionDialogConfiguration.builder()
				.genericIndicatorApproach(true)
				.build());
		this.readOnly = readOnly;
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton button) {
		return readOnly && button == DialogButton.APPLY ? new SimpleBooleanProperty(true) : super.disabledWhen(button);
	}
}
