/*
 * Holds the JSON reply to a confirmation request, which Gson fills by field name; Lombok @Data
 * generates its accessors, equals, hashCode and toString.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class ConfirmationJsonResponse implements HumanReadableSettingsProvider {

    private boolean ok;
    private String message;
    private String email;
    private String firstName;
    private String lastName;
    private String licenseKey;

}
