package com.solrirel.common;

final class ClassRegistry {
    private ClassRegistry() {
    }

    /**
     * Does nothing.
     *
     * @param clazz          - provided class
     * @param packageAttempt - ignored
     */
    public static void register(Class<?> clazz, int packageAttempt) {
    }
}
