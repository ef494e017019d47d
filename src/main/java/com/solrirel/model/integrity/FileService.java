package com.solrirel.model.integrity;

import com.solrirel.api.model.StoredRoot;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.model.graphic.Root;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Model files: the JSON form of StoredRoot (Gson), named with the extension of the model's
 * EditorType. Writing goes through RootWriter, reading through RootLoader.
 */
public final class FileService {
	private static final FileService INSTANCE = new FileService();

	private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private FileService() {
	}

	public static FileService getInstance() {
		return INSTANCE;
	}

	/**
	 * Writes the model of an editor; on success the model counts as saved.
	 *
	 * @param overwrite false leaves an existing file alone and answers false
	 * @return whether the file was written; a failure is reported
	 */
	public boolean save(Root root, Path path, boolean overwrite) {
		if (!write(root, path, overwrite)) {
			return false;
		}
		root.setSaved(true);
		root.setDirty(false);
		return true;
	}

	/**
	 * Writes a model to a new resource (a new, converted or imported model) and leaves the model's
	 * saved state alone.
	 */
	public boolean copyResource(Root root, Path path, boolean overwrite) {
		return write(root, path, overwrite);
	}

	public Root load(Path path) throws IOException {
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			StoredRoot stored = gson.fromJson(reader, StoredRoot.class);
			if (stored == null || stored.getEditorType() == null) {
				throw new IOException("Not a model file: " + path);
			}
			return new RootLoader().load(stored);
		} catch (JsonParseException e) {
			throw new IOException("Not a model file: " + path, e);
		}
	}

	private boolean write(Root root, Path path, boolean overwrite) {
		if (!overwrite && Files.exists(path)) {
			return false;
		}
		Path temp = null;
		try {
			// Written beside the file first, so a failed write leaves the old file whole.
			temp = Files.createTempFile(path.toAbsolutePath().getParent(), path.getFileName().toString(), ".tmp");
			try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
				gson.toJson(new RootWriter().write(root), writer);
			}
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | RuntimeException e) {
			ErrorReporter.report(e);
			deleteQuietly(temp);
			return false;
		}
	}

	private static void deleteQuietly(Path temp) {
		try {
			if (temp != null) {
				Files.deleteIfExists(temp);
			}
		} catch (IOException e) {
			ErrorReporter.report(e);
		}
	}
}
