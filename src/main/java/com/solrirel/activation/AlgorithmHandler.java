package com.solrirel.activation;

import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.model.graphic.Root;

/**
 * A project file whose model the algorithms can run on (PlsFile): it keeps the model's settings
 * (ModelFileSettings, stored beside the model) and knows its project and its model.
 */
public interface AlgorithmHandler {

	ModelFileSettings getModelFileSettings();

	void saveModelFileSettings(ModelFileSettings settings);

	Project getProject();

	/** The drawn model of this file. */
	Root getModel();
}
