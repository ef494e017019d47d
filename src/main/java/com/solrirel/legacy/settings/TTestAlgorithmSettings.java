/*
 * Holds two sets of virtual groups, A and B, for legacy t-test settings, each mapped to its own
 * non-inline XML element list.
 */
package com.solrirel.legacy.settings;

import java.util.Set;

import com.solrirel.LegacyElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.ElementList;

@Deprecated
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class TTestAlgorithmSettings extends AbstractAlgorithmSettings
		implements LegacyElement {

	public static final String KEY = "ttest.settings";

	/**
	 * Marked optional, so this field stays null when the groupsA element is absent.
	 */
	@ElementList(name = "groupsA", type = VirtualGroup.class, inline = false, required = false)
	private Set<VirtualGroup> groupsA;

	/**
	 * Mapped the same way as groupsA, under its own element name.
	 */
	@ElementList(name = "groupsB", type = VirtualGroup.class, inline = false, required = false)
	private Set<VirtualGroup> groupsB;

}
