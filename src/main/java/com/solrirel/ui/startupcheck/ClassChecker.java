/*
 * Non-instantiable holder for a static check taking a class and an expected bytecode version.
 */
package com.solrirel.ui.startupcheck;

final class ClassChecker {

    private ClassChecker() {
    }

    public static void checkClass(Class<?> clazz, int expectedBytecodeVersion) {
    }
}
