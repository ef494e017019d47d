package com.solrirel.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.FxThread;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NewProjectDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	@Test
	void createIsOfferedOnlyForANameAndReturnsItTrimmed() throws Exception {
		CompletableFuture<Optional<String>> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(new NewProjectDialog().showDialog(null)));
		Window window = FxThread.window("smart-dialog");
		Node create = FxThread.call(() -> window.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> "Create".equals(((javafx.scene.control.Button) b).getText())).findFirst().orElseThrow());
		assertEquals(true, FxThread.call(create::isDisabled));
		FxThread.run(() -> ((TextField) window.getScene().getRoot().lookup(".text-field")).setText("  survey "));
		assertEquals(false, FxThread.call(create::isDisabled));
		FxThread.click(window, "Create");
		assertEquals(Optional.of("survey"), result.get(10, TimeUnit.SECONDS));
	}
}
