/*
 * Stores one candidate column for a datafile, tied to a report and collection, with its values as
 * strings.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

/**
 * Candidate for a datafile column.
 */
@Data
public class StoredDatafileColumnCandidate  implements HumanReadableSettingsProvider {

    private String reportName;
    private String collectionName;

    /**
     * A primitive boolean, so it defaults to false, not null.
     */
    private boolean selected;
    private String name;
    private String[] data;

    private StoredScaleInformation scaleInformation;

}
