package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for consistent PLS. There are no settings beyond the base class, so the report holds
 * only its title.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PlscAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		return new SettingsToStringBuilder(Messages.Algorithms_consistent_pls_algorithm.translation()).create();
	}

	/**
	 * Migrates from a legacy settings object to a settings object of this version.
	 * 
	 * @param settings the legacy object to migrate
	 * @return the new object.
	 */
	public static PlscAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.PlscAlgorithmSettings settings) {
		// A null legacy object yields a default instance. Otherwise only the shared base settings
		// are carried over.
		PlscAlgorithmSettings result = new PlscAlgorithmSettings();
		if (settings == null) {
			return result;
		}
		AbstractAlgorithmSettings.migrate(result, settings);
		return result;
	}
	
}
