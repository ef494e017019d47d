package com.solrirel.ui.components.warning;

import com.solrirel.app.AppContext;
import com.solrirel.ui.dialogs.AbstractDialog.DialogButton;

import javafx.concurrent.Service;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/**
 * Shows the title, message and progress of a running service. A cancellable dialog has a cancel
 * button that cancels the service; the dialog's result is then false.
 */
public class TaskDialog extends Dialog<Boolean> {

	public TaskDialog(Service<?> service, boolean cancellable) {
		Label title = new Label();
		title.textProperty().bind(service.titleProperty());
		Label message = new Label();
		message.textProperty().bind(service.messageProperty());
		message.setWrapText(true);
		ProgressBar progress = new ProgressBar();
		progress.progressProperty().bind(service.progressProperty());
		progress.setMaxWidth(Double.MAX_VALUE);

		VBox content = new VBox(10, title, message, progress);
		content.setPrefWidth(400);
		getDialogPane().setContent(content);
		getDialogPane().getStyleClass().add("smart-dialog");
		AppContext.getInstance().applyStylesheets(getDialogPane().getScene());
		if (cancellable) {
			getDialogPane().getButtonTypes().add(DialogButton.CANCEL.getButtonType());
			setResultConverter(button -> {
				service.cancel();
				return false;
			});
		}
	}
}
