package com.solrirel.ui.datafileeditor;

import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dataimport.DataFileSettingsStore;

import java.io.File;
import java.util.List;

import javafx.scene.control.ComboBox;

/**
 * Lets a model choose its data file among the imported data files of its project; the chosen
 * file's indicators become the model's (its manifest variables take them by name).
 */
public final class DataFileChooser {

	private DataFileChooser() {
	}

	/** The imported data files of the project (files with import settings beside them). */
	public static List<File> dataFiles(Project project) {
		if (project == null) {
			return List.of();
		}
		return project.getFiles().stream().filter(file -> file.getEditorType() == null).map(Project2::getFile)
				.filter(file -> DataFileSettingsStore.settingsFile(file).isFile()).toList();
	}

	/** A choice of the model's project's data files; choosing one gives the model its indicators and marks it changed. */
	public static ComboBox<File> create(Root model) {
		Project project = model.getOwner() != null ? model.getOwner().getProject() : null;
		List<File> files = dataFiles(project);
		File current = files.stream().filter(file -> file.getName().equals(model.getDataFileId())).findFirst().orElse(null);
		ComboBox<File> box = ControlFactory.comboBox(files, current, file -> {
			if (file != null && DataFileEditorModel.useDataFile(model, file)) {
				model.setDirty(true);
			}
		}, File::getName);
		box.setPromptText((files.isEmpty() ? Messages.PathModelEditor_no_data_file : Messages.PathModelEditor_available_data_files).translation());
		// the data files imported while the model is open are offered too
		box.setOnShowing(event -> dataFiles(project).stream().filter(file -> !box.getItems().contains(file)).forEach(box.getItems()::add));
		return box;
	}
}
