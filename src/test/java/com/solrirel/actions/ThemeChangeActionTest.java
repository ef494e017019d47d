package com.solrirel.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import atlantafx.base.theme.PrimerDark;

import com.solrirel.FxThread;
import com.solrirel.SolriRelApplication;
import com.solrirel.api.enums.Theme;
import com.solrirel.app.AppContext;

import java.nio.file.Files;

import javafx.application.Application;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ThemeChangeActionTest {

	private Stage stage;

	@AfterEach
	void backToLight() throws Exception {
		FxThread.run(() -> {
			item("Light").fire();
			stage.close();
		});
	}

	private MenuItem item(String text) {
		BorderPane content = (BorderPane) stage.getScene().getRoot().getChildrenUnmodifiable().get(0);
		Menu themes = ((MenuBar) content.getTop()).getMenus().get(3);
		return themes.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
	}

	@Test
	void aThemeEntryAppliesTheThemeToOpenWindowsAndSavesIt() throws Exception {
		FxThread.run(() -> {
			stage = new Stage();
			new SolriRelApplication().start(stage);
		});
		Stage other = FxThread.call(() -> {
			Stage window = new Stage();
			window.setScene(new javafx.scene.Scene(new BorderPane()));
			window.show();
			assertEquals(4, ((Menu) item("Light").getParentMenu()).getItems().size());
			item("Dark (colour-blind friendly)").fire();
			return window;
		});

		assertEquals(Theme.DARK_COLORBLIND_FRIENDLY, AppContext.getInstance().getPreferences().getTheme());
		assertTrue(Files.readString(AppContext.getInstance().getFolder().resolve("preferences.json")).contains("DARK_COLORBLIND_FRIENDLY"));
		assertEquals(new PrimerDark().getUserAgentStylesheet(), Application.getUserAgentStylesheet());
		for (Stage window : new Stage[] { stage, other }) {
			assertTrue(window.getScene().getStylesheets().stream().anyMatch(s -> s.endsWith("/css/styles-dark-colorblind-friendly.css")));
			assertTrue(window.getScene().getStylesheets().stream().noneMatch(s -> s.endsWith("/css/styles-light.css")));
		}
		FxThread.run(other::close);
	}
}
