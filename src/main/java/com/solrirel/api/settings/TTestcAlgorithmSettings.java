package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings of the consistent multi-group analysis (MGAc). It uses the groups of
 * {@link TTestAlgorithmSettings}; with no fields of its own, equality rests on the base class.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class TTestcAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		return new SettingsToStringBuilder(Messages.Algorithms_consistent_multi_group_analysis_mga.translation()).create();
	}

	public static TTestcAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.TTestcAlgorithmSettings old) {
		TTestcAlgorithmSettings settings = new TTestcAlgorithmSettings();
		if (old == null) {
			return settings;
		}
		AbstractAlgorithmSettings.migrate(settings, old);
		return settings;
	}
}
