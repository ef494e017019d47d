package com.solrirel.ui;

import com.solrirel.SolriRelApplication;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.app.AppContext;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javafx.stage.FileChooser;

/**
 * The file dialogs of the import actions. Each starts in the folder last used for its kind of file
 * and remembers the folder of the chosen file.
 */
public final class FileChooserDialogs {

	/** Shows the open dialog for data files; a test may answer in its place. */
	public static Supplier<File> datafileImportChooser = () -> showOpenDialog(
			AppContext.getInstance().getPreferences().getLatestDirectoryForDatafileImport(),
			new FileChooser.ExtensionFilter("CSV, TXT", "*.csv", "*.txt"), new FileChooser.ExtensionFilter("*", "*.*"));

	/** Shows the open dialog for AMOS path diagrams; a test may answer in its place. */
	public static Supplier<File> amosImportChooser = () -> showOpenDialog(
			AppContext.getInstance().getPreferences().getLatestDirectoryForAmosImport(),
			new FileChooser.ExtensionFilter("AMOS (*.amw)", "*.amw"), new FileChooser.ExtensionFilter("*", "*.*"));

	private FileChooserDialogs() {
	}

	/** The chosen data file, or null when the user cancels. */
	public static File chooseDatafileImportFile() {
		return remember(datafileImportChooser.get(), SolriRelPreferences::setLatestDirectoryForDatafileImport);
	}

	/** The chosen AMOS path diagram, or null when the user cancels. */
	public static File chooseAmosImportFile() {
		return remember(amosImportChooser.get(), SolriRelPreferences::setLatestDirectoryForAmosImport);
	}

	private static File remember(File file, BiConsumer<SolriRelPreferences, String> latestDirectory) {
		if (file != null && file.getParentFile() != null) {
			AppContext.getInstance().updatePreferences(p -> latestDirectory.accept(p, file.getParent()));
		}
		return file;
	}

	private static File showOpenDialog(String folder, FileChooser.ExtensionFilter... filters) {
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().addAll(filters);
		if (folder != null && new File(folder).isDirectory()) {
			chooser.setInitialDirectory(new File(folder));
		}
		return chooser.showOpenDialog(SolriRelApplication.getPrimaryStage());
	}
}
