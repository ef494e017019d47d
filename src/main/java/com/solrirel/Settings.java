package com.solrirel;

/**
 * Marker of the settings classes of the old (XML) model files.
 */
public interface Settings {
}
