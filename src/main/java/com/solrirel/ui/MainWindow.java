package com.solrirel.ui;

import com.solrirel.LockablePane;
import com.solrirel.actions.Action;
import com.solrirel.actions.CalculateAction;
import com.solrirel.actions.ConvertEditorAction;
import com.solrirel.actions.CopyMenuItem;
import com.solrirel.actions.DuplicateFileAction;
import com.solrirel.actions.EditorMenuItem;
import com.solrirel.actions.ImportAmosFileAction;
import com.solrirel.actions.ImportDataFileAction;
import com.solrirel.actions.PasteMenuItem;
import com.solrirel.actions.ThemeChangeAction;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.Theme;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.nativecheck.ProjectTreeView;

import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import lombok.Getter;

/**
 * The main window: menu bar, project explorer (the workspace's projects and files) on the left, open
 * editors as tabs on the right.
 */
@Getter
public class MainWindow {

	private static final String TITLE = "SolriRel";

	private final Stage stage;
	private final MenuBar menuBar = new MenuBar();
	private final Menu fileMenu = menu(Messages.main_menu_files);
	private final Menu editMenu = menu(Messages.main_menu_edit);
	private final Menu calculateMenu = menu(Messages.main_menu_calculate);
	private final Menu themesMenu = menu(Messages.main_menu_themes);
	private final Menu infoMenu = menu(Messages.main_menu_info);
	private final LicenseUiController licenseUiController = new LicenseUiController();
	private final TreeView<Object> projectExplorer = new TreeView<>(new TreeItem<>());
	private final TabPane editorTabs = new TabPane();
	private final MenuItem copyItem = new CopyMenuItem().toMenuItem();
	private final MenuItem pasteItem = new PasteMenuItem().toMenuItem();
	private EditorType calculateType = EditorType.PLS;

	public MainWindow(Stage stage) {
		this.stage = stage;
		menuBar.getMenus().addAll(fileMenu, editMenu, calculateMenu, themesMenu);
		for (Theme theme : Theme.values()) {
			themesMenu.getItems().add(new ThemeChangeAction(theme).toMenuItem());
		}
		MenuItem newProject = new MenuItem(Messages.main_menu_file_create_new_project.translation());
		newProject.setOnAction(e -> ProjectTreeView.getInstance().createProject());
		fileMenu.getItems().add(newProject);
		for (EditorType editorType : EditorType.sortedValues()) {
			fileMenu.getItems().add(new EditorMenuItem(null, editorType).toMenuItem());
		}
		fileMenu.getItems().addAll(new ImportDataFileAction().toMenuItem(), new ImportAmosFileAction().toMenuItem(), new DuplicateFileAction().toMenuItem(),
				new ConvertEditorAction().toMenuItem());
		MenuItem save = new MenuItem(Messages.main_menu_file_save.translation());
		save.setAccelerator(PatchedKeyCodeCombination.shortcut(KeyCode.S));
		save.disableProperty().bind(com.solrirel.activation.AppContext.getInstance().enabledProperty().not());
		save.setOnAction(e -> EditorManager.getInstance().save());
		// Exit closes the window as its close button does: both ask about unsaved models first.
		MenuItem exit = new MenuItem(Messages.main_menu_file_exit.translation());
		exit.setOnAction(e -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
		stage.setOnCloseRequest(event -> {
			if (!EditorManager.getInstance().mayClose(EditorManager.getInstance().getEditors())) {
				event.consume();
			}
		});
		fileMenu.getItems().addAll(new SeparatorMenuItem(), save, new SeparatorMenuItem(), exit);
		editMenu.getItems().addAll(copyItem, pasteItem);
		ProjectTreeView.getInstance().attach(projectExplorer);
		EditorManager.getInstance().setTabPane(editorTabs);
		com.solrirel.activation.AppContext.getInstance().enabledProperty().bind(Bindings.createBooleanBinding(() -> isModelEditor(
				editorTabs.getSelectionModel().getSelectedItem()), editorTabs.getSelectionModel().selectedItemProperty()));
		editorTabs.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> showEditActions(tab));
		editorTabs.getSelectionModel().selectedItemProperty().addListener((o, old, tab) -> showCalculateActions(tab));
		showCalculateActions(null);
		VBox explorer = new VBox(new Label(Messages.ProjectExplorer_projects.translation()), projectExplorer);
		VBox.setVgrow(projectExplorer, javafx.scene.layout.Priority.ALWAYS);
		SplitPane split = new SplitPane(explorer, editorTabs);
		BorderPane content = new BorderPane(split);
		content.setTop(menuBar);
		Scene scene = new Scene(new LockablePane(content), 1200, 800);
		AppContext.getInstance().applyStylesheets(scene);
		// The Edit menu's keys go first: the editor's canvas and scroll pane would use Delete and Space.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> editMenu.getItems().stream()
				.filter(item -> item.getAccelerator() != null && !item.isDisable() && item.getAccelerator().match(event)).findFirst()
				.ifPresent(item -> {
					item.fire();
					event.consume();
				}));
		stage.setTitle(TITLE);
		stage.setScene(scene);
		split.setDividerPositions(AppContext.getInstance().getPreferences().getProjectExplorerLeftWidth() / scene.getWidth());
		MenuItem switchLicense = new MenuItem(Messages.main_menu_info_switch_license.translation());
		switchLicense.setOnAction(e -> licenseUiController.reopenLicenseDialog());
		infoMenu.getItems().add(switchLicense);
		menuBar.getMenus().add(infoMenu);
	}

	private static Menu menu(ITranslationKey key) {
		return new Menu(key.translation());
	}

	/** The Edit menu holds the actions the selected editor tab offers (its property {@code Action.class}). */
	@SuppressWarnings("unchecked")
	private void showEditActions(Tab tab) {
		editMenu.getItems().setAll(copyItem, pasteItem);
		Object actions = tab == null ? null : tab.getProperties().get(Action.class);
		if (actions != null) {
			((List<Action>) actions).forEach(action -> editMenu.getItems().add(action.toMenuItem()));
		}
	}

	private static boolean isModelEditor(Tab tab) {
		return tab != null && tab.getUserData() instanceof EditorContext;
	}

	/**
	 * The Calculate menu lists the plugins of the selected model editor's type in menu order (those of
	 * the last model editor, at first PLS, while no model editor is selected; then they are disabled).
	 */
	private void showCalculateActions(Tab tab) {
		if (isModelEditor(tab)) {
			calculateType = ((EditorContext) tab.getUserData()).getRoot().getEditorType();
		}
		calculateMenu.getItems().clear();
		for (List<AlgorithmPlugin> group : CalculateAction.menuGroups(calculateType)) {
			if (!calculateMenu.getItems().isEmpty()) {
				calculateMenu.getItems().add(new SeparatorMenuItem());
			}
			group.forEach(plugin -> calculateMenu.getItems().add(new CalculateAction(plugin).toMenuItem()));
		}
	}

	public void show() {
		stage.show();
	}
}
