/*
 * Root of the settings hierarchy, carrying one lock flag that Lombok exposes through isLocked and
 * setLocked.
 */
package com.solrirel.legacy.settings;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

import org.simpleframework.xml.Attribute;

import com.solrirel.HumanReadableSettingsProvider;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Deprecated
public abstract class AbstractSettings implements HumanReadableSettingsProvider {

	/**
	 * Defaults to false when the attribute is missing.
	 */
	@Attribute(name = "locked", required = false)
	private boolean locked;

}
