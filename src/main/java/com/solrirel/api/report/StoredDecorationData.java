package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Report decoration data for a node or connection.
 */
@Data
public class StoredDecorationData  implements HumanReadableSettingsProvider {

    private String nodeOrConnectionId;
    /**
     * Elements are boxed Doubles, so individual entries may be null.
     */
    private Double[] primaryValues;
    private Double[] secondaryValues;
}
