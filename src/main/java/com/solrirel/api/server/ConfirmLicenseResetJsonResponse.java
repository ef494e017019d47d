/*
 * Holds the JSON reply to a license-reset confirmation; Lombok @Data generates its accessors,
 * equals, hashCode and toString.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class ConfirmLicenseResetJsonResponse implements HumanReadableSettingsProvider {

    private boolean ok;
    private String message;
    private String licenseKey;
    private String email;

}
