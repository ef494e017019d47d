/*
 * Non-instantiable holder of a static apply method taking a class and default version.
 */
package com.solrirel.analysis.activation.remote.check;

final class ClassSettings {
    private ClassSettings() {
    }

    // Intentionally does nothing.
    public static void apply(Class<?> class_, int defaultVersion) {
    }
}
