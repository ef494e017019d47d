package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Abstract base class for algorithm settings.
 * </p>
 * This class provides a common structure for algorithm-specific settings and
 * implements the {@link HumanReadableSettingsProvider} interface to generate
 * human-readable representations of the settings.
 * </p>
 * This class is designed to be extended by specific algorithm settings classes
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public abstract class AbstractAlgorithmSettings extends AbstractSettings implements HumanReadableSettingsProvider {
	
	/**
	 * Both fields take part in equals and hashCode of every subclass, since the subclasses declare
	 * callSuper = true.
	 */
	private String algorithmId; 
	private DecoratorSettings decoratorSettings;
	
	/**
	 * Migrates the common legacy algorithm settings into the given new settings.
	 * This method is used to ensure that settings from previous versions of the application
	 * are correctly transferred to the current format.
	 *
	 * @param target the new settings that receive the migrated values
	 * @param legacy the legacy settings to migrate
	 */
	public static void migrate(AbstractAlgorithmSettings target, com.solrirel.legacy.settings.AbstractAlgorithmSettings legacy) {
		target.setAlgorithmId(legacy.getAlgorithmId());
		target.setDecoratorSettings(DecoratorSettings.migrate(legacy));
	}
	
	/**
	 * Starts with default decorator settings, so decoratorSettings is not null on a new instance.
	 * migrate replaces it with the migrated object.
	 */
	public AbstractAlgorithmSettings() {
		this.decoratorSettings = new DecoratorSettings();
	}

}
