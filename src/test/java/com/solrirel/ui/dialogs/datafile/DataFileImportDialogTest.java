package com.solrirel.ui.dialogs.datafile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.activation.Project;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.ui.dataimport.DataFileSettingsStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFileImportDialogTest {

	@TempDir
	Path folder;

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	private static Button importButton(Window window) throws Exception {
		return FxThread.call(() -> window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
				.filter(b -> "Import".equals(b.getText())).findFirst().orElseThrow());
	}

	@Test
	void germanSemicolonFileIsGuessedImportedIntoTheProjectAndStored() throws Exception {
		File file = Files.writeString(folder.resolve("survey.csv"), "x;y\n1,5;2\n2,5;NA\n").toFile();
		Path project = Files.createDirectory(folder.resolve("project"));
		CompletableFuture<Optional<DataFileSettings>> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(DataFileImportDialog.create(new Project(project.toFile()), file, null, false).show()));
		Window window = FxThread.window("smart-dialog");
		// "NA" is text until it is the missing-value marker; the import works either way.
		FxThread.run(() -> window.getScene().getRoot().lookupAll(".text-field").stream()
				.map(javafx.scene.control.TextField.class::cast).filter(f -> f.isEditable()).findFirst().orElseThrow().setText("NA"));
		assertFalse(FxThread.call(importButton(window)::isDisabled));
		FxThread.click(window, "Import");
		DataFileSettings settings = result.get(10, TimeUnit.SECONDS).orElseThrow();
		assertEquals(SeparatorSign.SEMICOLON, settings.getSeparator());
		assertEquals(NumberLocale.DE, settings.getLocale());
		assertEquals(2.0, settings.getIndicator("x").getMean(), 1e-12);
		assertEquals(1, settings.getNumberOfMissingValues());
		File copy = project.resolve("survey.csv").toFile();
		assertTrue(copy.isFile());
		assertEquals("NA", DataFileSettingsStore.load(copy).getMissingValue());
	}

	@Test
	void malformedFileShowsTheMessageAndCannotBeImported() throws Exception {
		File file = Files.writeString(folder.resolve("broken.csv"), "a,b\n1,2\n3,4,5\n").toFile();
		CompletableFuture<Optional<DataFileSettings>> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(DataFileImportDialog.create(null, file, null, false).show()));
		Window window = FxThread.window("smart-dialog");
		String expected = Messages.DataFileEditor_source_file_error_msg.withParameters(3).translation();
		assertTrue(FxThread.call(() -> window.getScene().getRoot().lookupAll(".label").stream()
				.anyMatch(label -> expected.equals(((Label) label).getText()))));
		assertTrue(FxThread.call(importButton(window)::isDisabled));
		FxThread.click(window, "Cancel");
		assertEquals(Optional.empty(), result.get(10, TimeUnit.SECONDS));
		assertFalse(DataFileSettingsStore.settingsFile(file).exists());
	}
}
