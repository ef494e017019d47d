package com.solrirel;

/**
 * Implemented by settings, enums and stored beans that can describe themselves in a report.
 */
public interface HumanReadableSettingsProvider {

	/** The form in which the value is written to files. */
	default String toTransportableString() {
		return toString();
	}
}
