package com.solrirel.activation;

import com.solrirel.activation.util.ModelFileSettingsStore;
import com.solrirel.api.enums.EditorType;
import com.solrirel.files.FileOps;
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
 * A file of a project ({@link GenericFile} or, for a model, {@link PlsFile}). A model file keeps its
 * settings beside it (ModelFileSettingsStore) and loads its model once; the model knows this file
 * as its owner.
 */
public class Project2 {

	private final File file;
	private final Project project;
	private Root model;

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

	/** The model of a model file, loaded once; null when it cannot be read. */
	public synchronized Root getModel() {
		if (model == null && getEditorType() != null) {
			try {
				model = FileService.getInstance().load(file.toPath());
				model.setOwner(this);
			} catch (IOException e) {
				ErrorReporter.report(e);
			}
		}
		return model;
	}

	/**
	 * Copies this file, and the settings beside a model, to the given name in the given folder of
	 * the project. Null when the name is taken or not allowed or the copy fails.
	 */
	public Project2 createChild(Path folder, String name) {
		File target = folder.resolve(name).toFile();
		if (!Project.isAllowedName(name) || target.exists() || !folder.toFile().equals(project.getDirectory())) {
			return null;
		}
		try {
			Files.copy(file.toPath(), target.toPath());
			File settings = ModelFileSettingsStore.settingsFile(file);
			if (settings.isFile()) {
				FileOps.writeFileAtomically(ModelFileSettingsStore.settingsFile(target), FileOps.readFileBytes(settings));
			}
		} catch (IOException | RuntimeException e) {
			ErrorReporter.report(e);
			return null;
		}
		return project.findItem(name);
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
