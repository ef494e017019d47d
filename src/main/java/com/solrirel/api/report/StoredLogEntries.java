/*
 * Stores a report's log section: an index, display names and the log messages as an array.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Log entries of a report.
 */
@Data
public class StoredLogEntries  implements HumanReadableSettingsProvider {

    private int index;
    private String name;
    private String nameInNavigation;

    private StoredLogEntryMessage[] messages;

}
