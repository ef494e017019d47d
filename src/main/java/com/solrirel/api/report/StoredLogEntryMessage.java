/*
 * A plain data holder for one stored log message: its text plus bold and red display flags.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StoredLogEntryMessage implements HumanReadableSettingsProvider {
	private String text;
	/**
	 * Boxed Booleans, so an unset flag reads as null rather than false.
	 */
	private Boolean bold;
	private Boolean red;
}
