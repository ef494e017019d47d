/*
 * Uninstantiable holder of a static recordSize method that ignores its arguments.
 */
package com.solrirel.analysis.ipa;

final class ClassSizeHelper {
    private ClassSizeHelper() {
        // NOOP Constructor
    }

    public static void recordSize(Class<?> classObject, int sizeInBytes) {
        // intentionally empty
    }
}
