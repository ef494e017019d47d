package com.solrirel.ui.editor;

import com.solrirel.SolriRelApplication;
import com.solrirel.actions.Action;
import com.solrirel.actions.EditorActions;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.ui.datafileeditor.DataFileChooser;
import com.solrirel.ui.datafileeditor.DataFileEditorModel;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.license4.EditorContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * The open model editors, each a tab of the main window's editor tabs, with the file its model
 * is saved to.
 */
public final class EditorManager {

	private static EditorManager instance;

	private final Map<EditorContext, Path> files = new LinkedHashMap<>();
	private TabPane tabPane;

	private EditorManager() {
	}

	public static synchronized EditorManager getInstance() {
		if (instance == null) {
			instance = new EditorManager();
		}
		return instance;
	}

	public static EditorManager instance() { return getInstance(); }

	/** The tab pane the editors open in; by default the main window's editor tabs. */
	public void setTabPane(TabPane tabPane) {
		this.tabPane = tabPane;
	}

	public TabPane getTabPane() {
		if (tabPane == null && SolriRelApplication.getPrimaryStage() != null) {
			tabPane = (TabPane) SolriRelApplication.getPrimaryStage().getScene().lookup(".tab-pane");
		}
		return tabPane;
	}

	/** Opens the model file in an editor, or shows the editor that has it open already. */
	public EditorContext open(Path file) throws IOException {
		Optional<EditorContext> open = files.entrySet().stream().filter(e -> e.getValue().equals(file)).map(Map.Entry::getKey).findFirst();
		if (open.isPresent()) {
			getTabPane().getSelectionModel().select(tabOf(open.get()));
			return open.get();
		}
		return open(FileService.getInstance().load(file), file);
	}

	/**
	 * Opens an editor for the model as a new tab: the actions' toolbar and the tool palette above the canvas, the
	 * indicators of the model's data file (its indicator details) beside it.
	 */
	public EditorContext open(Root root, Path file) {
		if (root.getDataFileId() != null && root.getIndicatorDetails() == null) {
			DataFileEditorModel.useDataFile(root, file.resolveSibling(root.getDataFileId()).toFile());
		}
		EditorContext editor = new EditorContext(root);
		files.put(editor, file);
		BorderPane content = new BorderPane(new ScrollPane(editor));
		content.setTop(new VBox(EditorActions.toolbar(editor), editor.createPalette()));
		content.setBottom(editor.createHintLabel());
		// the model's data file, whose indicators are listed below it
		ComboBox<File> dataFile = DataFileChooser.create(root);
		VBox indicators = new VBox(dataFile, editor.createIndicatorList());
		dataFile.valueProperty().addListener((o, old, chosen) -> indicators.getChildren().set(1, editor.createIndicatorList()));
		content.setLeft(indicators);
		String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");
		Tab tab = new Tab();
		tab.setUserData(editor);
		tab.getProperties().put(Action.class, EditorActions.of(editor));
		tab.setContent(content);
		tab.textProperty().bind(Bindings.when(root.dirtyProperty()).then("*" + name).otherwise(name));
		tab.setOnCloseRequest(event -> {
			if (!mayClose(List.of(editor))) {
				event.consume();
			}
		});
		tab.setOnClosed(event -> files.remove(editor));
		getTabPane().getTabs().add(tab);
		getTabPane().getSelectionModel().select(tab);
		return editor;
	}

	/** The editor of the selected tab, if it is a model editor. */
	public Optional<EditorContext> getActiveEditor() {
		TabPane pane = getTabPane();
		Tab tab = pane == null ? null : pane.getSelectionModel().getSelectedItem();
		return tab != null && tab.getUserData() instanceof EditorContext ? Optional.of((EditorContext) tab.getUserData()) : Optional.empty();
	}

	public List<EditorContext> getEditors() {
		return List.copyOf(files.keySet());
	}

	public Path getFile(EditorContext editor) {
		return files.get(editor);
	}

	/** Saves the active editor's model; false when there is none or writing failed. */
	public boolean save() {
		return getActiveEditor().map(this::save).orElse(false);
	}

	public boolean save(EditorContext editor) {
		return FileService.getInstance().save(editor.getRoot(), files.get(editor), true);
	}

	/** Saves every model with unsaved changes; true when all were written. */
	public boolean saveAll() {
		return files.keySet().stream().filter(e -> e.getRoot().dirtyProperty().get()).map(this::save).collect(Collectors.toList())
				.stream().allMatch(Boolean::booleanValue);
	}

	/** Whether an open model has changes that are not saved. */
	public boolean hasUnsavedChanges() {
		return files.keySet().stream().anyMatch(e -> e.getRoot().dirtyProperty().get());
	}

	/**
	 * Asks whether to save the editors' unsaved changes first: Yes saves them, No drops them. False on
	 * Cancel or when a model could not be saved; true at once when nothing is unsaved.
	 */
	public boolean mayClose(List<EditorContext> editors) {
		List<EditorContext> unsaved = editors.stream().filter(e -> e.getRoot().dirtyProperty().get()).toList();
		if (unsaved.isEmpty()) {
			return true;
		}
		return switch (Dialogs.confirm(Messages.CloseActiveEditorHandler_there_are_unsaved_changes_ff)) {
		case YES -> unsaved.stream().map(this::save).reduce(true, Boolean::logicalAnd);
		case NO -> true;
		default -> false;
		};
	}

	/** Closes the active editor without asking; unsaved changes are dropped. */
	public void closeActiveEditor() {
		getActiveEditor().ifPresent(this::close);
	}

	/** Closes every editor without asking. */
	public void closeAll() {
		List.copyOf(files.keySet()).forEach(this::close);
	}

	private void close(EditorContext editor) {
		files.remove(editor);
		Tab tab = tabOf(editor);
		if (tab != null) {
			tab.getTabPane().getTabs().remove(tab);
		}
	}

	private Tab tabOf(EditorContext editor) {
		return getTabPane() == null ? null : getTabPane().getTabs().stream().filter(t -> t.getUserData() == editor).findFirst().orElse(null);
	}
}
