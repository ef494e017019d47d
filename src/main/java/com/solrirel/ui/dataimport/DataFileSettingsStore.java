package com.solrirel.ui.dataimport;

import com.solrirel.activation.Project2;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.logging.ErrorReporter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * The import settings of a data file (separator, quote sign, locale, marker, the indicators with
 * their statistics, the matrices and the data groups), kept as Gson JSON beside the data file:
 * {@code survey.csv} keeps them in {@code survey.csv.settings.json}, like a model's settings.
 */
public final class DataFileSettingsStore {

	public static final String EXTENSION = Project2.SETTINGS_EXTENSION;

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

	private DataFileSettingsStore() {
	}

	public static File settingsFile(File dataFile) {
		return new File(dataFile.getParentFile(), dataFile.getName() + EXTENSION);
	}

	/** The stored settings, or null when the file was never imported or they cannot be read. */
	public static DataFileSettings load(File dataFile) {
		try {
			Path path = settingsFile(dataFile).toPath();
			return Files.exists(path) ? GSON.fromJson(Files.readString(path), DataFileSettings.class) : null;
		} catch (IOException | JsonParseException e) {
			ErrorReporter.log(e);
			return null;
		}
	}

	/** Replaces the stored settings; a failed write keeps the old ones. */
	public static void save(File dataFile, DataFileSettings settings) {
		Path target = settingsFile(dataFile).toPath();
		Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
		try {
			Files.writeString(temporary, GSON.toJson(settings), StandardCharsets.UTF_8);
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
