/*
 * Holds the configured group definitions and offers two read-only views of them: a copy sorted by
 * name, and the set of distinct names. migrateFrom builds a new model from the legacy settings
 * type by copying each group and each of its terms field by field. Groups are added only through
 * the private addGroup during migration or through the Lombok-generated setter.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.Logic;
import com.solrirel.api.enums.Operator;
import com.solrirel.HumanReadableSettingsProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class GroupModel implements HumanReadableSettingsProvider{

	private List<GroupDefinition> groups = new ArrayList<>();

	public List<GroupDefinition> getSortedGroups(){
		// Sorts a copy so that the stored list keeps its insertion order. For example, stored
		// [beta, Alpha] is returned as [Alpha, beta], while groups still holds [beta, Alpha].
		final List<GroupDefinition> result = new ArrayList<>(groups);
		Collections.sort(result, new GroupModel.NameComparator());
		return result;
	}

	private void addGroup(GroupDefinition definition) {
		groups.add(definition);
	}

	/**
	 * Duplicate names collapse into one entry, and groups with a null name are left out. The
	 * HashSet gives no iteration order, so callers needing order should use getSortedGroups.
	 */
	public Set<String> getGroupNames() {
		final Set<String> result = new HashSet<>();
		for(final GroupDefinition group : groups) {
			if(group.getName() != null) {
				result.add(group.getName());
			}
		}
		return result;
	}


	// Orders groups by name, ignoring case; groups without a name sort as the empty string.
	private static class NameComparator implements Comparator {
		/**
		 * Because a missing name becomes "", unnamed groups sort before every named one.
		 * Lowercasing makes "Alpha" and "alpha" compare as equal.
		 */
		public int compareNames(GroupDefinition g1, GroupDefinition g2) {
			final String n1 = g1.getName() != null ? g1.getName().toLowerCase() : "";
			final String n2 = g2.getName() != null ? g2.getName().toLowerCase() : "";
			return n1.compareTo(n2);
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareNames((GroupDefinition) o1, (GroupDefinition) o2);
		}
	}

	/**
	 * A null legacy model gives null, and a legacy model with a null group list gives an empty
	 * model. An ID string that is present must parse as a UUID, or UUID.fromString throws
	 * IllegalArgumentException.
	 */
	static GroupModel migrateFrom(com.solrirel.legacy.settings.GroupModel oldInstance) {
		if(oldInstance == null) {
			return null;
		}
		final GroupModel result = new GroupModel();
		if(oldInstance.getGroups() != null) {
			for(final com.solrirel.legacy.settings.GroupDefinition legacyGroup : oldInstance.getGroups()) {
				final GroupDefinition group = new GroupDefinition();
				// A group without an ID gets a fresh random UUID, so migrating the same legacy
				// data twice gives such groups different IDs.
				group.setId(legacyGroup.getId() != null ? UUID.fromString(legacyGroup.getId()) : UUID.randomUUID());
				group.setHits(legacyGroup.getHits());
				group.setLogic(MigrationHelper.migrateEnum(Logic.class, legacyGroup.getLogic()));
				group.setName(legacyGroup.getName());
				for(final com.solrirel.legacy.settings.Term legacyTerm : legacyGroup.getTerms()) {
					final Term term = new Term();
					term.setName(legacyTerm.getName());
					term.setLeftTerm(legacyTerm.getLeftTerm());
					term.setOperator(Operator.migrateFrom(legacyTerm.getOperator()));
					term.setRightTerm(legacyTerm.getRightTerm());
					group.addTerm(term);
				}
				result.addGroup(group);
			}
		}
		return result;
	}
}
