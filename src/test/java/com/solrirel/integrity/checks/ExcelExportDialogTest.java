package com.solrirel.integrity.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.FxThread;
import com.solrirel.api.enums.YesNo;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExcelExportDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	@Test
	void exportReturnsTheChosenOptionsAndKeepsThemInThePreferences() throws Exception {
		AppContext.getInstance().updatePreferences(p -> p.setExcelExportRenderGraphs(false));
		CompletableFuture<Optional<Object>> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(new ExcelExportDialog().showDialog(null)));
		Window window = FxThread.window("smart-dialog");
		FxThread.run(() -> window.getScene().getRoot().lookupAll(".check-box").stream().map(CheckBox.class::cast)
				.filter(box -> box.getText().equals("Include the graphs")).findFirst().orElseThrow().fire());
		FxThread.click(window, "Export");

		ExcelExportSettings settings = (ExcelExportSettings) result.get(10, TimeUnit.SECONDS).orElseThrow();
		assertEquals(YesNo.YES, settings.renderGraphs());
		assertEquals(AppContext.getInstance().getPreferences().getNumberLocale(), settings.numberLocale());
		assertEquals(true, AppContext.getInstance().getPreferences().getExcelExportRenderGraphs());
	}
}
