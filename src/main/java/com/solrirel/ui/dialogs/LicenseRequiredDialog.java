package com.solrirel.ui.dialogs;

import com.solrirel.common.i18n.Messages;

import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Says that the chosen feature needs a licence.
 */
public class LicenseRequiredDialog extends AbstractDialog<Boolean> {

	private static final DialogButton OK = new DialogButton(Messages.common_ok, ButtonData.OK_DONE);

	public LicenseRequiredDialog() {
		super(Messages.LockedFeatureDialog_feature_locked, OK);
	}

	@Override
	protected void buildContent(VBox container) {
		Label message = new Label(Messages.LockedFeatureDialog_feature_message.translation());
		message.setWrapText(true);
		message.getStyleClass().add("readable-text");
		container.getChildren().add(message);
	}

	@Override
	protected Boolean resultFor(DialogButton button) {
		return button == OK;
	}
}
