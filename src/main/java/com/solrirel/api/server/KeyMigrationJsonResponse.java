/*
 * Lombok data object for a key-migration reply: a success flag, a license key, and one of four
 * problem codes from the nested enum.
 */
package com.solrirel.api.server;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class KeyMigrationJsonResponse implements HumanReadableSettingsProvider {

    private boolean ok;
    private String licenseKey;    
    private Problem problem;
    
    public enum Problem implements HumanReadableSettingsProvider {
        MULTIKEY_MIGRATION_NOT_POSSIBLE, KEY_EXPIRED, KEY_UNKNOWN, UNEXPECTED
    }
}
