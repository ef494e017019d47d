package com.solrirel.ui.dialogs2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import atlantafx.base.controls.Notification;

import com.solrirel.FxThread;
import com.solrirel.SolriRelApplication;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.ui.dialogs2.Dialogs.DialogAnswer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DialogsTest {

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	private static DialogAnswer confirmAndClick(String button) throws Exception {
		CompletableFuture<DialogAnswer> answer = new CompletableFuture<>();
		Platform.runLater(() -> answer.complete(Dialogs.confirm(Messages.common_confirm)));
		Window window = FxThread.window("smart-dialog");
		FxThread.click(window, button);
		return answer.get(10, TimeUnit.SECONDS);
	}

	@Test
	void confirmAnswersPerButton() throws Exception {
		assertEquals(DialogAnswer.YES, confirmAndClick("Yes"));
		assertEquals(DialogAnswer.NO, confirmAndClick("No"));
		assertEquals(DialogAnswer.CANCEL, confirmAndClick("Cancel"));
	}

	@Test
	void runTaskShowsProgressAndHandsTheResultOn() throws Exception {
		CompletableFuture<String> done = new CompletableFuture<>();
		CountDownLatch release = new CountDownLatch(1);
		FxThread.run(() -> Dialogs.runTask(new Task<String>() {
			@Override
			protected String call() throws Exception {
				updateMessage("counting");
				release.await();
				return "42";
			}
		}, done::complete));
		Window window = FxThread.await(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot().lookup(".progress-bar") != null).findFirst().orElse(null));
		release.countDown();
		assertEquals("42", done.get(10, TimeUnit.SECONDS));
		assertEquals(false, FxThread.call(window::isShowing));
	}

	@Test
	void aToastShowsOnTheMainWindowAndGoesAway() throws Exception {
		Stage main = FxThread.call(() -> {
			Stage stage = new Stage();
			new SolriRelApplication().start(stage);
			return stage;
		});
		FxThread.run(Dialogs::notifyFileSaved);
		Window popup = FxThread.await(() -> Window.getWindows().stream()
				.filter(w -> w instanceof Popup && w.isShowing()).findFirst().orElse(null));
		Notification toast = (Notification) popup.getScene().getRoot().lookup(".notification");
		assertEquals("Saved\nThe file was saved.", toast.getMessage());
		assertEquals(main, ((Popup) popup).getOwnerWindow());
		FxThread.await(() -> popup.isShowing() ? null : true);
		FxThread.run(main::close);
	}

	@Test
	void confirmFileDeleteIsTrueOnlyForDelete() throws Exception {
		CompletableFuture<Boolean> delete = new CompletableFuture<>();
		Platform.runLater(() -> delete.complete(Dialogs.confirmFileDelete("data.csv")));
		Window window = FxThread.window("smart-dialog");
		assertEquals("Are you sure you want to delete the file data.csv?", FxThread.call(() -> ((javafx.scene.control.DialogPane) window.getScene().getRoot()).getContentText()));
		FxThread.click(window, "Delete");
		assertEquals(true, delete.get(10, TimeUnit.SECONDS));
	}
}
