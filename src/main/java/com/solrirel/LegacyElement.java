package com.solrirel;

/**
 * Marker of the elements of the old (XML) model files.
 */
public interface LegacyElement {
}
