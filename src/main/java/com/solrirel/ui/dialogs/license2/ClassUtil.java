package com.solrirel.ui.dialogs.license2;

final class ClassUtil {

    private ClassUtil() {
    }

    public static void configure(Class<?> target, int attempts) {
    }
}
