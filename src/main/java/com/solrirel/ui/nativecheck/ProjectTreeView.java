package com.solrirel.ui.nativecheck;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.licensecheck.EventBus;
import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.datafileeditor.DataFileEditor;
import com.solrirel.ui.dataimport.DataFileSettingsStore;
import com.solrirel.ui.dialogs.NewProjectDialog;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.reporteditor.ReportEditor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;

/**
 * The project explorer: the workspace's projects with their files in the main window's tree. A
 * double-click on a model file opens it in an editor, on a data file in the data-file view; the
 * context menu makes a new project. The tree follows the workspace events and selects what was
 * added.
 */
public final class ProjectTreeView {

	private static ProjectTreeView instance;

	private TreeView<Object> tree;

	private ProjectTreeView() {
		EventBus events = EventBusHolder.getEventBus();
		events.subscribe(EventType.PROJECT_ADDED, this::showAdded);
		events.subscribe(EventType.RESOURCE_ADDED, this::showAdded);
		events.subscribe(EventType.WORKSPACEROOT_CHANGED, subject -> onFxThread(this::refresh));
	}

	public static synchronized ProjectTreeView getInstance() {
		if (instance == null) {
			instance = new ProjectTreeView();
		}
		return instance;
	}

	/** Makes the tree show the workspace. */
	public void attach(TreeView<Object> view) {
		tree = view;
		tree.setShowRoot(false);
		tree.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		tree.getSelectionModel().getSelectedItems().addListener((javafx.collections.ListChangeListener<TreeItem<Object>>) change ->
				ImportHandlerFactory.getViewModel().setSelection(tree.getSelectionModel().getSelectedItems().stream()
						.filter(item -> item != null).map(TreeItem::getValue).toList()));
		tree.setCellFactory(v -> new TreeCell<>() {
			@Override
			protected void updateItem(Object value, boolean empty) {
				super.updateItem(value, empty);
				setText(empty || value == null ? null : value.toString());
				setGraphic(empty || value == null ? null : iconOf(value).toNode());
				setOnMouseClicked(event -> {
					if (!empty && event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2
							&& value instanceof Project2 file) {
						open(file);
					}
				});
			}
		});
		MenuItem newProject = new MenuItem(Messages.main_menu_file_create_new_project.translation(), SmartIcon.folderOutline.toNode());
		newProject.setOnAction(event -> createProject());
		tree.setContextMenu(new ContextMenu(newProject));
		refresh();
	}

	private static SmartIcon iconOf(Object value) {
		if (value instanceof Project) {
			return SmartIcon.folderOutline;
		}
		EditorType type = ((Project2) value).getEditorType();
		return type != null ? type.getIcon() : SmartIcon.fileOutline;
	}

	/** Lists the workspace again; expanded projects stay expanded. */
	public void refresh() {
		if (tree == null) {
			return;
		}
		TreeItem<Object> root = tree.getRoot() != null ? tree.getRoot() : new TreeItem<>();
		Set<Object> expanded = root.getChildren().stream().filter(TreeItem::isExpanded).map(TreeItem::getValue)
				.collect(Collectors.toSet());
		AppContext.getInstance().refresh();
		root.getChildren().setAll(AppContext.getInstance().getProjects().stream().map(project -> {
			TreeItem<Object> item = new TreeItem<>(project);
			project.getFiles().forEach(file -> item.getChildren().add(new TreeItem<>(file)));
			item.setExpanded(expanded.contains(project));
			return item;
		}).toList());
		tree.setRoot(root);
	}

	/** Asks for a name and makes the project folder in the workspace. */
	public void createProject() {
		new NewProjectDialog().showDialog().ifPresent(name -> {
			if (AppContext.getInstance().createProject(name) == null) {
				Dialogs.showWarning(Project.isAllowedName(name) ? Messages.FileValidation_is_already_used
						: Messages.FileValidation_contains_invalid_character);
			}
		});
	}

	/**
	 * Opens a model file in an editor, or shows the editor that has it open, a saved report in a
	 * report view and an imported data file in the data-file view; other files stay closed.
	 */
	public void open(Project2 file) {
		if (file.getEditorType() == null) {
			if (file.getName().endsWith(StoredReports.EXTENSION)) {
				ReportEditor.open(file.getFile().toPath());
			} else if (DataFileSettingsStore.settingsFile(file.getFile()).isFile()) {
				DataFileEditor.open(file.getFile(), EditorManager.getInstance().getTabPane());
			}
			return;
		}
		EditorManager editors = EditorManager.getInstance();
		Path path = file.getFile().toPath();
		try {
			if (editors.getEditors().stream().anyMatch(editor -> path.equals(editors.getFile(editor)))) {
				editors.open(path);
				return;
			}
			Root model = file.getModel();
			if (model == null) {
				throw new IOException("not readable: " + path);
			}
			editors.open(model, path);
		} catch (IOException e) {
			Dialogs.showWarning(Messages.ProjectExplorer_could_not_open_file);
		}
	}

	/** Selects the project or file at the path (expanding its project) and scrolls to it. */
	public void selectPath(String path) {
		if (tree == null || tree.getRoot() == null) {
			return;
		}
		File target = new File(path).getAbsoluteFile();
		for (TreeItem<Object> project : tree.getRoot().getChildren()) {
			if (((Project) project.getValue()).getDirectory().getAbsoluteFile().equals(target)) {
				select(project);
				return;
			}
			for (TreeItem<Object> file : project.getChildren()) {
				if (((Project2) file.getValue()).getFile().getAbsoluteFile().equals(target)) {
					project.setExpanded(true);
					select(file);
					return;
				}
			}
		}
	}

	private void select(TreeItem<Object> item) {
		tree.getSelectionModel().clearSelection();
		tree.getSelectionModel().select(item);
		tree.scrollTo(tree.getRow(item));
	}

	private void showAdded(Object subject) {
		onFxThread(() -> {
			refresh();
			if (subject instanceof Project project) {
				selectPath(project.getDirectory().getPath());
			} else if (subject instanceof Project2 file) {
				selectPath(file.getFile().getPath());
			}
		});
	}

	private static void onFxThread(Runnable code) {
		if (Platform.isFxApplicationThread()) {
			code.run();
		} else {
			Platform.runLater(code);
		}
	}
}
