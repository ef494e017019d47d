/*
 * Carries no settings of its own beyond the shared algorithm id and decorator settings. Its report
 * is just the builder with the consistent bootstrapping title and no lines. migrateFrom copies the
 * shared fields from legacy settings, or returns a fresh default instance when given null.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/*
 * Settings for the consistent partial least squares bootstrapping algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class BootstrappingcAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {		
		return new SettingsToStringBuilder(Messages.Algorithms_consistent_pls_bootstrapping.translation()).create();
	}
	
	public static BootstrappingcAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.BootstrappingcAlgorithmSettings settings) {
		BootstrappingcAlgorithmSettings target = new BootstrappingcAlgorithmSettings();
		
		if(settings == null)
			return target;
		
		AbstractAlgorithmSettings.migrate(target, settings);
			
		return target;
	}

}
