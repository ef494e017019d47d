/*
 * Maps the general settings entry to XML attributes on a class that extends AbstractSettings;
 * Lombok generates accessors, and its equality also compares the fields inherited from
 * AbstractSettings.
 */
package com.solrirel.legacy.settings;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Data
@Deprecated
@EqualsAndHashCode(callSuper = true)
public class GeneralSettings extends AbstractSettings implements com.solrirel.HumanReadableSettingsProvider
{
	public static final String KEY = "general.settings";

	/**
	 * With empty set to "null", a null name is written as that text, and reading the text back
	 * yields null.
	 */
	@Attribute(name = "currentModelName", empty = "null")
	private String currentModelName;

	@Attribute(name = "multigroupCalculationPossible", empty = "null")
	private transient boolean multigroupCalculationPossible;
}
