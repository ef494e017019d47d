/*
 * Holds the fields of a license reset reply; Lombok @Data generates accessors, equals, hashCode
 * and toString.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class RequestLicenseResetJsonResponse implements HumanReadableSettingsProvider {
	private String licenseKey;
	private String email;
	private boolean resetDone;
	private boolean confirmReset;
	private String message;
}
