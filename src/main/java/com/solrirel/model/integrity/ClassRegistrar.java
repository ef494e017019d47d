/*
 * Non-instantiable holder of a static register method with an empty body.
 */
package com.solrirel.model.integrity;

final class ClassRegistrar {
	private ClassRegistrar() {
	}

	public static void register(Class<?> clazz, int seed) {
	}
}
