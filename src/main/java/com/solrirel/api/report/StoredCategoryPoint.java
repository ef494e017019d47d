/*
 * Stores one chart point with a text category x and a numeric y.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;
import lombok.Data;

@Data
public class StoredCategoryPoint implements HumanReadableSettingsProvider {

    private String x;
    private Double y;
    
}
