/*
 * Holds a single encrypted information string as a Lombok data object, built through its
 * all-arguments constructor.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Form implements HumanReadableSettingsProvider {
	private String encryptedInfo;
}
