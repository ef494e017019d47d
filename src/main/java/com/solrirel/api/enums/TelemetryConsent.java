/*
 * Three states of telemetry consent, with not yet asked kept as its own value.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;

public enum TelemetryConsent implements HumanReadableSettingsProvider {
	GRANTED, DENIED, NOT_ASKED;
}
