package com.solrirel.licensecheck;

/**
 * The part of a report a section belongs to: what the algorithm computed, or the description of
 * the model and data it ran on (settings, data file, encodings).
 */
public enum Owner {
	ALGORITHM, MODEL_AND_DATA
}
