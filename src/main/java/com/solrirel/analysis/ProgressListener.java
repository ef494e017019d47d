package com.solrirel.analysis;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * What an algorithm reports while it runs (see AbstractAlgorithm): steps with an expected amount
 * of work, their progress, status messages; and whether the user has cancelled.
 */
public interface ProgressListener {

	/** A handle for a new step of totalWork units; the step counts once it is started. */
	ProgressHandle createHandle(ITranslationKey key, int totalWork);

	void start(ProgressHandle handle);

	void finish(ProgressHandle handle);

	/** doneWork units of the step are done; message may be null (keep the last one). */
	void update(ProgressHandle handle, String message, int doneWork);

	void message(ITranslationKey key);

	boolean isCancelled();

	/** A listener that ignores everything and never cancels, for nested and test runs. */
	static ProgressListener none() {
		return new ProgressListener() {
			@Override
			public ProgressHandle createHandle(ITranslationKey key, int totalWork) {
				return new ProgressHandle(key, totalWork);
			}

			@Override
			public void start(ProgressHandle handle) {
			}

			@Override
			public void finish(ProgressHandle handle) {
			}

			@Override
			public void update(ProgressHandle handle, String message, int doneWork) {
			}

			@Override
			public void message(ITranslationKey key) {
			}

			@Override
			public boolean isCancelled() {
				return false;
			}
		};
	}
}
