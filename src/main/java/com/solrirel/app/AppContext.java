package com.solrirel.app;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.logging.ErrorReporter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import javafx.scene.Scene;

/**
 * The user's preferences, kept as JSON in the folder {@code .solrirel} of the user's home (the
 * system property {@code solrirel.home} names another folder), and the look they give the
 * program's scenes.
 */
public final class AppContext {

	private static final String PREFERENCES_FILE = "preferences.json";
	private static AppContext instance;

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private final Path folder;
	private SolriRelPreferences preferences;

	AppContext(Path folder) {
		this.folder = folder;
		this.preferences = load();
		this.preferences.ensureDefaultsAreNonNull();
	}

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			String home = System.getProperty("solrirel.home");
			instance = new AppContext(home != null ? Path.of(home) : Path.of(System.getProperty("user.home"), ".solrirel"));
		}
		return instance;
	}

	public SolriRelPreferences getPreferences() {
		return preferences;
	}

	/** Changes the preferences and saves them. */
	public synchronized void updatePreferences(Consumer<SolriRelPreferences> change) {
		change.accept(preferences);
		save();
	}

	public Path getFolder() {
		return folder;
	}

	/** The stylesheet of the preferred theme and the preferred font, on the given scene. */
	public void applyStylesheets(Scene scene) {
		scene.getStylesheets().removeIf(sheet -> sheet.contains("/css/styles-"));
		scene.getStylesheets().add(AppContext.class.getResource(preferences.getTheme().getCssFileName()).toExternalForm());
		if (scene.getRoot() != null) {
			scene.getRoot().setStyle("-fx-font-family: '" + preferences.getUsedFontFamily() + "';");
		}
	}

	private SolriRelPreferences load() {
		Path file = folder.resolve(PREFERENCES_FILE);
		if (Files.isRegularFile(file)) {
			try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				SolriRelPreferences loaded = gson.fromJson(reader, SolriRelPreferences.class);
				if (loaded != null) {
					return loaded;
				}
			} catch (IOException | RuntimeException e) {
				ErrorReporter.report(e);
			}
		}
		return new SolriRelPreferences();
	}

	private void save() {
		try {
			Files.createDirectories(folder);
			try (Writer writer = Files.newBufferedWriter(folder.resolve(PREFERENCES_FILE), StandardCharsets.UTF_8)) {
				gson.toJson(preferences, writer);
			}
		} catch (IOException e) {
			ErrorReporter.report(e);
		}
	}
}
