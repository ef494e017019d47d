package com.solrirel.analysis.licensecheck;

final class ReflectionAccessUtil {

    private ReflectionAccessUtil() {
    }

    /**
     * Ignores both arguments; calling it changes nothing.
     */
    public static void setAccessLevel(final Class<?> c, int level) {
        // Intentionally does nothing.
    }
}
