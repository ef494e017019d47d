package com.solrirel.activation;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A project of the workspace: a sub-folder of the workspace folder. Its files are the files of that
 * folder: model files (the extensions of the editor types) and the others (data files, reports) as
 * {@link GenericFile}. The settings kept beside a model are not files of their own. The same file gives the same object as long as it stays on disk.
 */
public class Project {

	private final File directory;
	private final Map<String, Project2> items = new LinkedHashMap<>();

	public Project(File directory) {
		this.directory = directory;
	}

	public String getName() {
		return directory.getName();
	}

	public File getDirectory() {
		return directory;
	}

	public Path getPath() {
		return directory.toPath();
	}

	/** The files of the project as they are on disk now, sorted by name. */
	public synchronized List<Project2> getFiles() {
		File[] found = directory.listFiles(file -> file.isFile() && isProjectFile(file.getName()));
		List<File> files = new ArrayList<>(Arrays.asList(found != null ? found : new File[0]));
		files.sort(Comparator.comparing(file -> file.getName().toLowerCase()));
		items.keySet().retainAll(files.stream().map(File::getName).toList());
		return files.stream().map(file -> items.computeIfAbsent(file.getName(), name -> createItem(file))).toList();
	}

	/** The file of this name, or null if the project has none. */
	public Project2 findItem(String fileName) {
		return getFiles().stream().filter(file -> file.getName().equals(fileName)).findFirst().orElse(null);
	}

	/**
	 * A new file of this project, not yet written: null when the name is no allowed file name or a
	 * file of that name exists.
	 */
	public Project2 createResource(String fileName) {
		if (!isAllowedName(fileName) || new File(directory, fileName).exists()) {
			return null;
		}
		return createItem(new File(directory, fileName));
	}

	/** A name without folder parts or characters that some file systems refuse. */
	public static boolean isAllowedName(String fileName) {
		return fileName != null && !fileName.isBlank() && !fileName.startsWith(".") && fileName.equals(fileName.trim())
				&& fileName.chars().noneMatch(c -> c < 32 || "/\\:*?\"<>|".indexOf(c) >= 0);
	}

	private Project2 createItem(File file) {
		return Project2.editorTypeOf(file.getName()) != null ? new PlsFile(file, this) : new GenericFile(file, this);
	}

	private static boolean isProjectFile(String name) {
		return !name.startsWith(".") && !name.endsWith(Project2.SETTINGS_EXTENSION) && !name.endsWith(".tmp");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Project project && directory.equals(project.directory);
	}

	@Override
	public int hashCode() {
		return Objects.hash(directory);
	}

	@Override
	public String toString() {
		return getName();
	}
}
