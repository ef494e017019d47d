package com.solrirel.ui;

import com.solrirel.LockablePane;
import com.solrirel.actions.CopyMenuItem;
import com.solrirel.actions.DuplicateFileAction;
import com.solrirel.actions.ThemeChangeAction;
import com.solrirel.api.enums.Theme;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.nativecheck.ProjectTreeView;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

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
	private final TreeView<Object> projectExplorer = new TreeView<>(new TreeItem<>());
	private final TabPane editorTabs = new TabPane();

	public MainWindow(Stage stage) {
		this.stage = stage;
		menuBar.getMenus().addAll(fileMenu, editMenu, calculateMenu, themesMenu);
		for (Theme theme : Theme.values()) {
			themesMenu.getItems().add(new ThemeChangeAction(theme).toMenuItem());
		}
		fileMenu.getItems().add(new DuplicateFileAction().toMenuItem());
		editMenu.getItems().add(new CopyMenuItem().toMenuItem());
		ProjectTreeView.getInstance().attach(projectExplorer);
		EditorManager.getInstance().setTabPane(editorTabs);
		com.solrirel.activation.AppContext.getInstance().enabledProperty()
				.bind(editorTabs.getSelectionModel().selectedItemProperty().isNotNull());
		VBox explorer = new VBox(new Label(Messages.ProjectExplorer_projects.translation()), projectExplorer);
		VBox.setVgrow(projectExplorer, javafx.scene.layout.Priority.ALWAYS);
		SplitPane split = new SplitPane(explorer, editorTabs);
		BorderPane content = new BorderPane(split);
		content.setTop(menuBar);
		Scene scene = new Scene(new LockablePane(content), 1200, 800);
		AppContext.getInstance().applyStylesheets(scene);
		stage.setTitle(TITLE);
		stage.setScene(scene);
		split.setDividerPositions(AppContext.getInstance().getPreferences().getProjectExplorerLeftWidth() / scene.getWidth());
	}

	private static Menu menu(ITranslationKey key) {
		return new Menu(key.translation());
	}

	public void show() {
		stage.show();
	}
}
