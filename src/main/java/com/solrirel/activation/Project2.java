package com.solrirel.activation;

import com.solrirel.api.enums.EditorType;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

/**
 * A file of a project: a model file (an editor type's extension) or another file ({@link GenericFile}).
 * A model file keeps its settings beside it ({@link #SETTINGS_EXTENSION}, see ModelFileSettingsStore);
 * the model loaded from it knows this file as its owner.
 */
public class Project2 {

	/** Ends the name of the settings file beside a model: {@code model.splsm.settings.json}. */
	public static final String SETTINGS_EXTENSION = ".settings.json";

	private final File file;
	private final Project project;

	Project2(File file, Project project) {
		this.file = file;
		this.project = project;
	}

	/** The editor type whose extension the file name has, or null. */
	public static EditorType editorTypeOf(String fileName) {
		String extension = FilenameUtils.getExtension(fileName);
		return Arrays.stream(EditorType.values()).filter(type -> type.getFileExtension().equals(extension)).findFirst()
				.orElse(null);
	}

	public File getFile() {
		return file;
	}

	public String getFileName() {
		return file.getName();
	}

	/** The file name with its extension: the name the project finds the file by. */
	public String getName() {
		return file.getName();
	}

	public String getDisplayName() {
		return getFileName();
	}

	/** The folder of the file (its project's folder). */
	public Path getPath() {
		return file.toPath().getParent();
	}

	public String getExtension() {
		return FilenameUtils.getExtension(file.getName());
	}

	public Project getProject() {
		return project;
	}

	/** The editor type of a model file; null for other files. */
	public EditorType getEditorType() {
		return editorTypeOf(file.getName());
	}

	/** The model of a model file as saved, with this file as its owner; null when it cannot be read. */
	public Root getModel() {
		if (getEditorType() == null) {
			return null;
		}
		try {
			Root model = FileService.getInstance().load(file.toPath());
			model.setOwner(this);
			return model;
		} catch (IOException e) {
			ErrorReporter.report(e);
			return null;
		}
	}

	/** The file beside a model that keeps its settings. */
	public File getSettingsFile() {
		return new File(file.getParentFile(), file.getName() + SETTINGS_EXTENSION);
	}

	/**
	 * Copies this file, and the settings beside a model, to the given name in the given folder of
	 * the project. Null when the name is taken or not allowed or the copy fails.
	 */
	public Project2 createChild(Path folder, String name) {
		return folder.toFile().equals(project.getDirectory()) ? copyTo(project, name) : null;
	}

	/**
	 * Copies this file with its settings file to the given name in the project: a model through
	 * {@link FileService#copyResource}, another file as it is. Null when the name is taken or not
	 * allowed or the copy fails.
	 */
	public Project2 copyTo(Project target, String name) {
		Path copy = target.getPath().resolve(name);
		if (!Project.isAllowedName(name) || Files.exists(copy)) {
			return null;
		}
		try {
			Root model = getModel();
			if (getEditorType() == null) {
				Files.copy(file.toPath(), copy);
			} else if (model == null || !FileService.getInstance().copyResource(model, copy, false)) {
				return null;
			}
			if (getSettingsFile().isFile()) {
				Files.copy(getSettingsFile().toPath(), copy.resolveSibling(name + SETTINGS_EXTENSION));
			}
		} catch (IOException | RuntimeException e) {
			ErrorReporter.report(e);
			return null;
		}
		return target.findItem(name);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Project2 item && file.equals(item.file);
	}

	@Override
	public int hashCode() {
		return Objects.hash(file);
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
