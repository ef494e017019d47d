/*
 * Carries a signup reply: a success flag, a message and a license key.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class SignupJsonResponse implements HumanReadableSettingsProvider {
	private boolean ok;
	private String message;
	private String licenseKey; 
}
