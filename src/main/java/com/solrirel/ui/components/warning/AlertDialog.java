package com.solrirel.ui.components.warning;

import com.solrirel.SolriRelApplication;
import com.solrirel.app.AppContext;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A message box owned by the main window, in the program's look. Without buttons it shows the
 * type's own (OK). {@link AlertType} is the JavaFX alert type.
 */
public class AlertDialog extends Alert {

	public AlertDialog(AlertType type, String title, String header, String content, ButtonType... buttons) {
		super(type, content, buttons);
		setTitle(title);
		setHeaderText(header);
		getDialogPane().getStyleClass().add("smart-dialog");
		Stage owner = SolriRelApplication.getPrimaryStage();
		if (owner != null && owner.isShowing()) {
			initOwner(owner);
		}
		AppContext.getInstance().applyStylesheets(getDialogPane().getScene());
		setBlocking(false);
	}

	public void setMinWidth(double width) {
		getDialogPane().setMinWidth(width);
	}

	/** A blocking dialog stops input to every window of the program, otherwise only to its owner. */
	public void setBlocking(boolean blocking) {
		initModality(blocking || getOwner() == null ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
	}
}
