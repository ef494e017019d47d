package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

import org.simpleframework.xml.Attribute;

/** This class describes an entry of a virtual group. */
@Deprecated
@Data
public class VirtualGroup implements HumanReadableSettingsProvider {
	@Attribute(name = "id", required = false)
	private String id;
	/**
	 * Only id carries an XML annotation; name and cases have none.
	 */
	private String name;
	private int cases;
}
