package com.solrirel.analysis;

/**
 * Marks the variables of a model that an algorithm reads (ILatentVariable, IManifestVariable):
 * the model side implements them for the drawn model, an algorithm for the variables it adds.
 */
public interface LicenseBackend {
}
