/*
 * Bootstrapping-C settings that add only a key to the shared algorithm ids. They map to the same
 * settings.bootstrapping root as the Bootstrapping settings but without strict=false, so Simple
 * XML reads them strictly.
 */
package com.solrirel.legacy.settings;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.simpleframework.xml.Root;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Contains settings of the Bootstrapping-C algorithm.
 * 
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Root(name = "settings.bootstrapping")
@Deprecated
public final class BootstrappingcAlgorithmSettings extends AbstractAlgorithmSettings
		implements HumanReadableSettingsProvider {

	public static final String KEY = "bootstrappingc.settings"; //$NON-NLS-1$

}
