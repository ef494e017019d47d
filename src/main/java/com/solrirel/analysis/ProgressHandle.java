package com.solrirel.analysis;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * Identifies one progress step of a running analysis. Handles are compared by identity; the key
 * and the expected amount of work are kept for listeners that need them.
 */
public class ProgressHandle {

	private final ITranslationKey key;
	private final int totalWork;

	public ProgressHandle() {
		this(null, 0);
	}

	public ProgressHandle(ITranslationKey key, int totalWork) {
		this.key = key;
		this.totalWork = totalWork;
	}

	public ITranslationKey getKey() {
		return key;
	}

	public int getTotalWork() {
		return totalWork;
	}
}
