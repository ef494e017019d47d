package com.solrirel;

/**
 * Marker for enums that are shown to the user by a translated name.
 */
public interface NamedEnum {
}
