package com.solrirel;

public final class Checks {

	private Checks() {
	}

	public static void requireTrue(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}
}
