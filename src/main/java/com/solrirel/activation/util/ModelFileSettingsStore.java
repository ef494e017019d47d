package com.solrirel.activation.util;

import com.solrirel.activation.Project2;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.files.FileOps;
import com.solrirel.logging.ErrorReporter;

import java.io.File;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * The settings of a model file (algorithm settings, data settings), kept as Gson JSON beside the
 * model: {@code model.splsm} keeps them in {@code model.splsm.settings.json}. Transient fields are
 * not stored.
 */
public final class ModelFileSettingsStore {

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

	private ModelFileSettingsStore() {
	}

	public static File settingsFile(File modelFile) {
		return new File(modelFile.getParentFile(), modelFile.getName() + Project2.SETTINGS_EXTENSION);
	}

	/** The stored settings of the model, or the defaults when none are stored or they cannot be read. */
	public static ModelFileSettings load(File modelFile) {
		try {
			String json = FileOps.readFileText(settingsFile(modelFile));
			ModelFileSettings settings = json != null ? GSON.fromJson(json, ModelFileSettings.class) : null;
			return settings != null ? settings : new ModelFileSettings();
		} catch (RuntimeException e) {
			if (!(e instanceof JsonParseException)) {
				ErrorReporter.report(e);
			}
			return new ModelFileSettings();
		}
	}

	/** Replaces the stored settings; a failed write keeps the old ones. */
	public static void save(File modelFile, ModelFileSettings settings) {
		FileOps.writeFileAtomically(settingsFile(modelFile), GSON.toJson(settings).getBytes(StandardCharsets.UTF_8));
	}
}
