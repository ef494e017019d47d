package com.solrirel.licensing.enforcement;

/**
 * This class is intentionally left blank.
 */
final class ClassGuard {
	private ClassGuard() {
	}
	
	public static void guardClass(Class<?> c, int depth) {	
	}
}
