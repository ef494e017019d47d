package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;

/**
 * Abstract class for settings.
 * This class serves as a base for all settings classes in the application.
 * It implements the HumanReadableSettingsProvider interface to provide
 * a human-readable representation of the settings.
 */
@Data
public abstract class AbstractSettings implements HumanReadableSettingsProvider {

	/**
	 * Each subclass builds its own report table. The shown implementations do not use plugin.
	 */
	public abstract HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin);

}
