package com.solrirel.files;

/**
 * Hook taking a class and an id; currently does nothing.
 */
final class ClassInitializer {
	private ClassInitializer() {
	}

	public static void initialize(Class<?> clazz, int uid) {
	}
}
