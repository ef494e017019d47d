package com.solrirel.analysis.integrity.checks;

import lombok.experimental.UtilityClass;

@UtilityClass
final class ClassChecks {

	public static void check(Class<?> clazz, int flag) {
	}
}
