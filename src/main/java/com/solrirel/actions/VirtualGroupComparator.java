package com.solrirel.actions;

import com.solrirel.api.settings.VirtualGroup;

import java.util.Comparator;

/**
 * Orders data groups by name, ignoring case; groups without a name come first.
 */
public class VirtualGroupComparator implements Comparator<VirtualGroup> {

	private static final Comparator<VirtualGroup> BY_NAME = Comparator.comparing(VirtualGroup::getName,
			Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));

	@Override
	public int compare(VirtualGroup a, VirtualGroup b) {
		return BY_NAME.compare(a, b);
	}
}
