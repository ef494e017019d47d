/*
 * Non-instantiable static helper class; the private constructor blocks creating instances.
 */
package com.solrirel.ui.dialogs.license;

final class ClassUtils {
	private ClassUtils() {
		// prevent direct instantiation
	}
	
    public static void pause(Class<?> c, int milliseconds) {
    }
}
