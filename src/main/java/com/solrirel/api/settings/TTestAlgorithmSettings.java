package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings of the multi-group analysis (MGA): the data groups compared as side A and side B.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TTestAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	private Set<VirtualGroup> groupsA = new LinkedHashSet<>();
	private Set<VirtualGroup> groupsB = new LinkedHashSet<>();

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_multi_group_analysis.translation());
		builder.addLine(Messages.Report_groups_a.translation(), groupsA);
		builder.addLine(Messages.Report_groups_b.translation(), groupsB);
		return builder.create();
	}

	/**
	 * A null legacy object gives the defaults; a legacy group set that is null (absent from the old
	 * file) gives an empty set.
	 */
	public static TTestAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.TTestAlgorithmSettings old) {
		TTestAlgorithmSettings settings = new TTestAlgorithmSettings();
		if (old == null) {
			return settings;
		}
		AbstractAlgorithmSettings.migrate(settings, old);
		settings.setGroupsA(migrateGroups(old.getGroupsA()));
		settings.setGroupsB(migrateGroups(old.getGroupsB()));
		return settings;
	}

	private static Set<VirtualGroup> migrateGroups(Set<com.solrirel.legacy.settings.VirtualGroup> groups) {
		if (groups == null) {
			return new LinkedHashSet<>();
		}
		return groups.stream().map(VirtualGroup::migrateFrom)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}
}
