package com.solrirel.analysis;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * The receiving end of progress (ui/background/CalculationTask): it keeps one entry per step and
 * sums them up. As a {@link ProgressListener} a step is registered when its handle is created, so
 * start has nothing left to do.
 */
public interface ProgressDispatcher extends ProgressListener {

	ProgressHandle startStep(ITranslationKey key, int totalWork);

	void setStatus(ITranslationKey key);

	void finishStep(ProgressHandle handle);

	void cancelStep(ProgressHandle handle);

	void updateStep(ProgressHandle handle, String message, int doneWork);

	@Override
	default ProgressHandle createHandle(ITranslationKey key, int totalWork) {
		return startStep(key, totalWork);
	}

	@Override
	default void start(ProgressHandle handle) {
	}

	@Override
	default void finish(ProgressHandle handle) {
		if (isCancelled()) {
			cancelStep(handle);
		} else {
			finishStep(handle);
		}
	}

	@Override
	default void update(ProgressHandle handle, String message, int doneWork) {
		updateStep(handle, message, doneWork);
	}

	@Override
	default void message(ITranslationKey key) {
		setStatus(key);
	}
}
