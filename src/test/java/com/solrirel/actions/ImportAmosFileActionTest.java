package com.solrirel.actions;

import static com.solrirel.TestLicences.licence;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.FxThread;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.licensing.Feature;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.ui.FileChooserDialogs;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImportAmosFileActionTest {

	@TempDir
	Path folder;

	/** The AMOS stand-in takes no file: the import ends in the invalid-file message and writes nothing. */
	@Test
	void aChosenFileEndsInTheInvalidFileMessage() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
		File project = Files.createDirectory(folder.resolve("project")).toFile();
		File amos = Files.writeString(folder.resolve("m.amw"), "diagram").toFile();
		FileChooserDialogs.amosImportChooser = () -> amos;
		AppContext.getInstance().openWorkspace(folder.toFile());
		ImportHandlerFactory.getViewModel().setSelection(List.of(new Project(project)));
		LicenseManager.getInstance().setLicense(licence(Feature.INAMO));
		CompletableFuture<Void> done = new CompletableFuture<>();
		Platform.runLater(() -> {
			new ImportAmosFileAction().run(null);
			done.complete(null);
		});
		Window message = FxThread.window("smart-dialog");
		assertEquals(Messages.AmosImportDialog_invalid_file_msg.translation(),
				FxThread.call(() -> ((DialogPane) message.getScene().getRoot()).getContentText()));
		FxThread.click(message, "OK");
		done.get(10, TimeUnit.SECONDS);
		LicenseManager.getInstance().setLicense(licence(false, Feature.PLS));
		assertArrayEquals(new String[0], project.list());
		assertEquals(folder.toString(), com.solrirel.app.AppContext.getInstance().getPreferences().getLatestDirectoryForAmosImport());
	}
}
