/*
 * Describes a latent variable as a scaled item within a model, with its measurement weighting
 * mode, the path relations it takes part in, results, reliability and exogenous flag.
 */
package com.solrirel.analysis;

import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.analysis.activation.remote2.ScaledItem;
import com.solrirel.api.enums.MeasurementModelWeightingMode;

import java.util.Set;

public interface ILatentVariable extends LicenseBackend, ScaledItem
{
    Model getModel();

    MeasurementModelWeightingMode getMeasurementModelWeightingMode();

    Set<PathRelation> getPaths();

    COM4 getResults();

    Double getReliability();

    boolean isExogenous();
    VariableType getType();
}
