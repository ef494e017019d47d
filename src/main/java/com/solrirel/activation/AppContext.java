package com.solrirel.activation;

import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.files.FileOps;
import com.solrirel.licensing.Feature;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.math.matrix.LicenseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The workspace: a folder (preference {@code workspace}, default {@code ~/solrirel-workspace})
 * whose sub-folders are the projects, and the states the workspace actions follow: ready (the
 * workspace is open), workspace available (its folder exists), enabled (a model editor is active)
 * and the licence state (true while the licence grants nothing).
 */
public final class AppContext {

	public static final String DEFAULT_WORKSPACE = "solrirel-workspace";

	private static AppContext instance;

	private final ReadOnlyBooleanWrapper ready = new ReadOnlyBooleanWrapper(false);
	private final ReadOnlyBooleanWrapper workspaceAvailable = new ReadOnlyBooleanWrapper(false);
	private final BooleanProperty enabled = new SimpleBooleanProperty(false);
	private final BooleanBinding licenseState;
	private final ObservableList<Project> projects = FXCollections.observableArrayList();
	private File workspace;

	private AppContext() {
		LicenseManager licenses = LicenseManager.getInstance();
		licenseState = Bindings.createBooleanBinding(() -> Arrays.stream(Feature.values()).noneMatch(feature -> licenses.featureProperty(feature).get()),
				Arrays.stream(Feature.values()).map(licenses::featureProperty).toArray(Observable[]::new));
	}

	/** The workspace, opened on first use from the preference {@code workspace}. */
	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
			String folder = com.solrirel.app.AppContext.getInstance().getPreferences().getWorkspace();
			instance.openWorkspace(folder == null || folder.isBlank()
					? new File(System.getProperty("user.home"), DEFAULT_WORKSPACE) : new File(folder));
		}
		return instance;
	}

	/** Opens the folder as workspace and lists its projects; the folder is made with the first project. */
	public void openWorkspace(File folder) {
		workspace = folder;
		workspaceAvailable.set(folder.isDirectory());
		refresh();
		ready.set(true);
		EventBusHolder.getEventBus().publish(EventType.WORKSPACEROOT_CHANGED, folder);
	}

	public File getWorkspaceDirectory() {
		return workspace;
	}

	/** The projects of the workspace, sorted by name. */
	public ObservableList<Project> getProjects() {
		return projects;
	}

	/** Lists the projects again from disk; a project still there keeps its object. */
	public void refresh() {
		File[] folders = workspace.listFiles(file -> file.isDirectory() && !file.isHidden() && !file.getName().startsWith("."));
		List<Project> found = new ArrayList<>();
		for (File folder : folders != null ? folders : new File[0]) {
			found.add(projects.stream().filter(p -> p.getDirectory().equals(folder)).findFirst().orElseGet(() -> new Project(folder)));
		}
		found.sort(Comparator.comparing(project -> project.getName().toLowerCase()));
		projects.setAll(found);
	}

	public Project findProject(String name) {
		return projects.stream().filter(project -> project.getName().equals(name)).findFirst().orElse(null);
	}

	/** Makes the project folder; null when the name is no allowed folder name or taken. */
	public Project createProject(String name) {
		if (!Project.isAllowedName(name) || new File(workspace, name).exists()) {
			return null;
		}
		try {
			FileOps.ensureDirectory(workspace);
			FileOps.ensureDirectory(new File(workspace, name));
		} catch (RuntimeException e) {
			ErrorReporter.report(e);
			return null;
		}
		workspaceAvailable.set(true);
		refresh();
		Project project = findProject(name);
		EventBusHolder.getEventBus().publish(EventType.PROJECT_ADDED, project);
		return project;
	}

	public BooleanExpression readyProperty() {
		return ready.getReadOnlyProperty();
	}

	public BooleanExpression workspaceAvailableProperty() {
		return workspaceAvailable.getReadOnlyProperty();
	}

	/** True while a model editor is active; the main window binds it to its editor tabs. */
	public BooleanProperty enabledProperty() {
		return enabled;
	}

	/** True while the licence grants no feature (no licence, or one not in force). */
	public BooleanExpression getLicenseState() {
		return licenseState;
	}
}
