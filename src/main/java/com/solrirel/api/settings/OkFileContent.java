/*
 * Holds a case count and a covariance-data flag, with Lombok generating accessors and both
 * no-argument and all-arguments constructors.
 */
package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class OkFileContent implements HumanReadableSettingsProvider {
    private int cases;
    private boolean covarianceData;
}
