package com.solrirel.ui.nativecheck;

import com.solrirel.ui.datafileeditor.DataFileEditor;

import java.io.File;

/**
 * Opens the model's data file, where the user sets the scales of its indicators (the setup tabs'
 * link to the indicator scales).
 */
public final class NativeChecker {

	private static final NativeChecker INSTANCE = new NativeChecker();

	private NativeChecker() {
	}

	public static NativeChecker getInstance() {
		return INSTANCE;
	}

	public static NativeChecker instance() {
		return INSTANCE;
	}

	/** Opens the model's data file in the data-file view; a model without one opens none. */
	public void check(File dataFile) {
		if (dataFile != null) {
			DataFileEditor.open(dataFile);
		}
	}
}
