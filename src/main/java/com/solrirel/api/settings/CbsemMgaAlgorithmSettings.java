package com.solrirel.api.settings;

import static lombok.AccessLevel.PUBLIC;

import com.solrirel.actions.VirtualGroupComparator;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;

/**
 * Contains the settings of an CBSEM MGA run.
 *
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class CbsemMgaAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {


	/** The reference group for the analysis */
	@Setter(PUBLIC)
	private VirtualGroup referenceGroup;

	/** All groups that are not the reference group */
	@Setter(PUBLIC)
	private Set<VirtualGroup> groups = new HashSet<>();

	/** The measurement invariance setup, reported by its long name */
	@Setter(PUBLIC)
	private MeasurementInvarianceSetup setup = MeasurementInvarianceSetup.MODEL1;
	
	
	@Override
	public HeaderMatrix<String,String,String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_multi_group_analysis.translation());		
		// Only the non-reference groups are listed, and the setup is reported by its long name.
		builder.addLine(Messages.Report_groups_a.translation(),groups);
		builder.addLine(Messages.CbsemBasicAlgorithm_measurement_invariance_setup.translation(),setup.getLongName().translation());
		return builder.create();
	}

	/** Returns the reference group first, followed by the other groups in sorted order. */
	public Set<VirtualGroup> getGroupsInOrder() {
		// A LinkedHashSet keeps insertion order, so the reference group stays first. If groups
		// also holds it, addAll leaves it in that first place and adds no second entry.
		Set<VirtualGroup> orderedGroups = new LinkedHashSet<>();
		orderedGroups.add(referenceGroup);

		// Sort a copy, because a HashSet has no stable order and sorting a copy leaves the field
		// untouched.
		List<VirtualGroup> allOtherGroups = new ArrayList<>(groups);
		Collections.sort(allOtherGroups, new VirtualGroupComparator());
		orderedGroups.addAll(allOtherGroups);
		
		return orderedGroups;
	}
	

}
