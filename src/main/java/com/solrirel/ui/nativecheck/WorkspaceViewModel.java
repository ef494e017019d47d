package com.solrirel.ui.nativecheck;

import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * What is selected in the project explorer: projects and files. The cursor target is the last
 * selected file. The workspace actions follow it (names as their callers use them: "dirty" while
 * projects are selected, "saved" while files are).
 */
public class WorkspaceViewModel {

	private final ObservableList<Object> selection = FXCollections.observableArrayList();
	private final BooleanBinding projectsSelected = Bindings.createBooleanBinding(() -> !nodesList().isEmpty(), selection);
	private final BooleanBinding filesSelected = Bindings.createBooleanBinding(() -> !targetsList().isEmpty(), selection);

	public void setSelection(List<?> items) {
		selection.setAll(items);
	}

	public ObservableList<Object> getSelection() {
		return selection;
	}

	/** The selected projects. */
	public List<Project> nodesList() {
		return selection.stream().filter(Project.class::isInstance).map(Project.class::cast).toList();
	}

	/** The selected files. */
	public List<Project2> targetsList() {
		return selection.stream().filter(Project2.class::isInstance).map(Project2.class::cast).toList();
	}

	/** The last selected file, or null. */
	public Project2 getCursorTarget() {
		List<Project2> files = targetsList();
		return files.isEmpty() ? null : files.get(files.size() - 1);
	}

	/** The selected project, else the project of the selected file, else null. */
	public Project getActiveProject() {
		List<Project> projects = nodesList();
		if (!projects.isEmpty()) {
			return projects.get(projects.size() - 1);
		}
		Project2 file = getCursorTarget();
		return file != null ? file.getProject() : null;
	}

	/** True while a file is selected. */
	public BooleanExpression targetSelectedProperty() {
		return filesSelected;
	}

	/** True while projects are selected. */
	public BooleanExpression dirtyProperty() {
		return projectsSelected;
	}

	/** True while files are selected. */
	public BooleanExpression savedProperty() {
		return filesSelected;
	}
}
