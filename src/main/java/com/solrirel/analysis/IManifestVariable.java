/*
 * Describes an observed variable by its data name, scale information, missing-data allowance,
 * transformation flag and variable type.
 */
package com.solrirel.analysis;

import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.api.settings.ScaleInformation;

public interface IManifestVariable extends LicenseBackend, ScaledItem
{
    String getDataName();

    ScaleInformation getScaleInformation();

    boolean isMissingDataAllowed();

    boolean isTransformed();

    VariableType getType();
}
