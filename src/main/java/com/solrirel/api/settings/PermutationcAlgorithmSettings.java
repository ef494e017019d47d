/*
 * Settings for the consistent permutation algorithm that declare no fields of their own. The
 * report therefore holds only a translated title, and migration copies only the shared base-class
 * fields.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
public final class PermutationcAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		return new SettingsToStringBuilder(Messages.Algorithms_consistent_permutation.translation()).create();
	}
	
	public static PermutationcAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.PermutationcAlgorithmSettings old) {
		// Null legacy input returns a fresh default instance instead of failing.
		PermutationcAlgorithmSettings settings = new PermutationcAlgorithmSettings();
		if (old == null) {
			return settings;
		}
		
		AbstractAlgorithmSettings.migrate(settings, old);
		
		return settings;
	}
	
}
