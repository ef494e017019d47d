package com.solrirel.model.graphic;

import com.solrirel.api.model.StoredMetaInformation;

/**
 * Reliability and weighting mode of a latent variable; the fields are those of the stored form.
 */
public class ReliabilityInfo extends StoredMetaInformation {
}
