/*
 * Stores one decoration for a report model: its type, label, id and an array of
 * per-node-or-connection data entries.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Decoration of a report model.
 */
@Data
public class StoredDecoration  implements HumanReadableSettingsProvider {

    private Integer modelIndex;
    private String decoratorType;
    private String label;
    private String id;

    private StoredDecorationData[] data;

}
