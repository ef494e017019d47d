package com.solrirel;

/**
 * Thrown where a switch meets a constant it has no case for.
 */
public class UnsupportedLicenseOperation extends RuntimeException {
}
