package com.solrirel;

import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.documentation.Algorithms;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.ui.MainWindow;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.stage.Stage;

/**
 * The program: preferences, translations, theme, licence, then the main window.
 */
public class SolriRelApplication extends Application {

	private static Stage primaryStage;
	private static HostServices hostServices;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		primaryStage = stage;
		hostServices = getHostServices();
		SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
		// Before any dialog class is loaded: their buttons copy the texts once.
		TranslationLoader.load(preferences.getLanguage());
		Algorithms.loadLabels(preferences.getLanguage());
		ParameterKey.loadLabels(preferences.getLanguage());
		Application.setUserAgentStylesheet(preferences.getTheme().getUserAgentStylesheet());
		LicenseManager.getInstance();
		new MainWindow(stage).show();
	}

	public static Stage getPrimaryStage() {
		return primaryStage;
	}

	public static void openUrlInExternalBrowser(String url) {
		hostServices.showDocument(url);
	}
}
