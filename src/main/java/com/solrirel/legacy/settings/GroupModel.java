/*
 * Maps an XML root whose repeated groupDefinition elements, written inline without a wrapper,
 * become an optional list of GroupDefinition objects.
 */
package com.solrirel.legacy.settings;

import java.util.List;

import lombok.Data;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
@Data
@Deprecated
public class GroupModel implements com.solrirel.HumanReadableSettingsProvider
{
	private static final long serialVersionUID = -8684073751018334155L;

	@ElementList(inline = true, required = false, name = "groupDefinition", type = GroupDefinition.class)
	private List<GroupDefinition> groups;
}
