package com.solrirel.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.LockablePane;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.documentation.Algorithms;
import com.solrirel.ui.dialogs.AbstractDialog.DialogButton;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbstractDialogTest {

	static class NameDialog extends AbstractDialog<String> {
		final TextField name = new TextField("model");

		NameDialog(DialogButton... buttons) {
			super(null, buttons);
		}

		@Override
		protected String resultFor(DialogButton type) {
			return type == DialogButton.SAVE ? name.getText() : null;
		}

		@Override
		protected void buildContent(VBox container) {
			container.getChildren().add(name);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		Algorithms.loadLabels(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	private static CompletableFuture<Optional<String>> open(NameDialog dialog, Stage owner) {
		CompletableFuture<Optional<String>> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(dialog.showDialog(owner)));
		return result;
	}

	@Test
	void showsItsButtonsInOrderLocksTheOwnerAndReturnsTheChosenResult() throws Exception {
		LockablePane root = new LockablePane(new Pane());
		Stage owner = FxThread.call(() -> {
			Stage stage = new Stage();
			stage.setScene(new Scene(root, 200, 100));
			stage.show();
			return stage;
		});
		NameDialog dialog = new NameDialog(DialogButton.CANCEL, DialogButton.SAVE);
		CompletableFuture<Optional<String>> result = open(dialog, owner);
		Window window = FxThread.window("smart-dialog");
		List<String> buttons = FxThread.call(() -> window.getScene().getRoot().lookupAll(".button").stream()
				.map(b -> ((Button) b).getText()).toList());
		assertEquals(List.of("Cancel", "Save"), buttons);
		assertTrue(root.isLocked());

		FxThread.run(() -> dialog.name.setText("my model"));
		FxThread.click(window, "Save");
		assertEquals(Optional.of("my model"), result.get(10, TimeUnit.SECONDS));
		assertFalse(root.isLocked());
		FxThread.run(owner::close);
	}

	@Test
	void theWindowGrowsWithTheErrorLineAndShrinksBack() throws Exception {
		NameDialog dialog = new NameDialog(DialogButton.SAVE);
		CompletableFuture<Optional<String>> result = open(dialog, null);
		Window window = FxThread.window("smart-dialog");
		double height = FxThread.call(window::getHeight);
		FxThread.run(() -> dialog.errorMessageProperty().set(com.solrirel.common.i18n.Messages.FileValidation_is_already_used));
		FxThread.await(() -> window.getHeight() > height ? true : null);
		FxThread.run(() -> dialog.errorMessageProperty().set(null));
		FxThread.await(() -> window.getHeight() == height ? true : null);
		// at the screen's bottom the growing window moves up, its buttons stay on the screen
		double bottom = FxThread.call(() -> Screen.getPrimary().getVisualBounds().getMaxY());
		FxThread.run(() -> window.setY(bottom - height));
		FxThread.run(() -> dialog.errorMessageProperty().set(com.solrirel.common.i18n.Messages.FileValidation_is_already_used));
		FxThread.await(() -> window.getHeight() > height && window.getY() + window.getHeight() <= bottom ? true : null);
		escape(window.getScene().getRoot());
		assertEquals(Optional.empty(), result.get(10, TimeUnit.SECONDS));
	}

	private static void escape(Node target) throws Exception {
		FxThread.run(() -> Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false)));
	}

	@Test
	void escapeClosesWithoutResultAlsoWithoutCancelButton() throws Exception {
		CompletableFuture<Optional<String>> result = open(new NameDialog(DialogButton.SAVE), null);
		Window window = FxThread.window("smart-dialog");
		escape(window.getScene().getRoot());
		assertEquals(Optional.empty(), result.get(10, TimeUnit.SECONDS));
	}

	@Test
	void escapeFirstClosesTheDocumentationPopupThenTheDialog() throws Exception {
		NameDialog dialog = new NameDialog(DialogButton.SAVE);
		CompletableFuture<Optional<String>> result = open(dialog, null);
		Window window = FxThread.window("smart-dialog");
		FxThread.run(() -> dialog.showDocumentation(Algorithms.PLS));
		Node popup = FxThread.await(() -> window.getScene().getRoot().lookup(".documentation-popup"));
		assertEquals("PLS-SEM algorithm", FxThread.call(() -> ((Label) popup.lookup(".label")).getText()));
		assertTrue(dialog.name.isDisabled());

		escape(popup);
		assertFalse(dialog.name.isDisabled());
		assertFalse(result.isDone());
		escape(window.getScene().getRoot());
		assertEquals(Optional.empty(), result.get(10, TimeUnit.SECONDS));
	}
}
