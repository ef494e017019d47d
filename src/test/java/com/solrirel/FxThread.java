package com.solrirel;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Window;

/** Runs test code on the JavaFX thread, starting the toolkit once. */
public final class FxThread {

	private FxThread() {
	}

	public static <T> T call(Callable<T> code) throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(code.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(30, TimeUnit.SECONDS);
	}

	/** Polls on the JavaFX thread until the supplier gives a value. */
	public static <T> T await(Supplier<T> probe) throws Exception {
		for (int i = 0; i < 300; i++) {
			T found = call(probe::get);
			if (found != null) {
				return found;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("not found in time");
	}

	/** The showing window whose scene root has the style class. */
	public static Window window(String styleClass) throws Exception {
		return await(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene().getRoot().getStyleClass().contains(styleClass)).findFirst().orElse(null));
	}

	/** Fires the window's button with the given text. */
	public static void click(Window window, String text) throws Exception {
		run(() -> window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire());
	}

	public static void run(Runnable code) throws Exception {
		call(() -> {
			code.run();
			return null;
		});
	}
}
