package com.solrirel.common;

public final class SettingsDefaults {

	private SettingsDefaults() {
	}

	/** All processors but one, and at least one. */
	public static int defaultMaxNumberOfProcessors() {
		return Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
	}
}
