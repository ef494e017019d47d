/*
 * Non-instantiable holder of a static check whose body has no statements.
 */
package com.solrirel.math.matrix;

final class ClassHelper {

    private ClassHelper() {}

    public static void check(Class<?> clazz, int expected) {
    }
}
