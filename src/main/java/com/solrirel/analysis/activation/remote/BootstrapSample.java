package com.solrirel.analysis.activation.remote;

import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.util.GscaBasicAlgorithm;
import com.solrirel.analysis.activation.util.ModelState;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.settings.ModelFileSettings;

import java.util.concurrent.Callable;

/**
 * One bootstrap sample: the GSCA model estimated on the cases drawn with the given seed; null when
 * that sample cannot be estimated (e.g. a constant indicator).
 */
public class BootstrapSample implements Callable<ModelState> {

	private final ModelAccessor input;
	private final ModelFileSettings settings;
	private final long seed;

	public BootstrapSample(ModelAccessor input, ModelFileSettings settings, long seed) {
		this.input = input;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public ModelState call() {
		try {
			return (ModelState) new GscaBasicAlgorithm().execute(input.bootstrapSample(seed), settings, ProgressListener.none());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
