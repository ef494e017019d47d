package com.solrirel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.MenuBar;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class SolriRelApplicationTest {

	@Test
	void startShowsTheTranslatedThemedMainWindow() throws Exception {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		CompletableFuture<Stage> started = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				Stage stage = new Stage();
				new SolriRelApplication().start(stage);
				started.complete(stage);
			} catch (Throwable e) {
				started.completeExceptionally(e);
			}
		});
		Stage stage = started.get(30, TimeUnit.SECONDS);

		assertTrue(stage.isShowing());
		assertEquals(stage, SolriRelApplication.getPrimaryStage());
		assertEquals("SolriRel", stage.getTitle());
		LockablePane root = assertInstanceOf(LockablePane.class, stage.getScene().getRoot());
		BorderPane content = (BorderPane) root.getChildren().get(0);
		String menus = ((MenuBar) content.getTop()).getMenus().stream().map(m -> m.getText()).collect(Collectors.joining(","));
		assertEquals("File,Edit,Calculate,Themes,Info", menus);
		assertTrue(stage.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("/css/styles-light.css")));
		Platform.runLater(stage::close);
	}
}
