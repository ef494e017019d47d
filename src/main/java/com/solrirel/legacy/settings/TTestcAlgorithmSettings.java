/*
 * Deprecated settings for the ttestc algorithm, adding no fields beyond those it inherits.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Root;

/**
 * Lombok equality includes the inherited fields, so two instances compare by superclass state.
 */
@Deprecated
@Root(name = "settings.ttestc")
@Data
@EqualsAndHashCode(callSuper = true)
public final class TTestcAlgorithmSettings extends AbstractAlgorithmSettings implements
		HumanReadableSettingsProvider {

	public static final String KEY = "ttestc.settings";

}
