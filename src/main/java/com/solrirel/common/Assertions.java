package com.solrirel.common;

/**
 * Argument checks that fail fast with an IllegalArgumentException.
 */
public final class Assertions {

	private Assertions() {
	}

	public static void notNull(Object value) {
		isTrue(value != null);
	}

	public static void assertNotNull(Object value) {
		notNull(value);
	}

	public static void isTrue(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}
}
