package com.solrirel.analysis.bootstrap.cbsem;

import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.math.random.IndexSampler;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One bootstrap sample: the CB-SEM model estimated on n cases drawn with replacement with the given
 * seed; null when that sample cannot be estimated (not identified, not positive definite).
 */
class BootstrapSampleTask implements Callable<CbsemSample> {

	private final CbsemAnalysis analysis;
	private final ModelFileSettings settings;
	private final long seed;

	BootstrapSampleTask(CbsemAnalysis analysis, ModelFileSettings settings, long seed) {
		this.analysis = analysis;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public CbsemSample call() {
		int n = analysis.getRowCount();
		CbsemAnalysis sample = new CbsemAnalysis(analysis.getManifestData().subMatrixByRows(IndexSampler.sampleIndices(seed, n, n)), null, n,
				analysis.getModel(), Map.of());
		try {
			return ValidationModels.getInstance().runValidation(sample, settings, ProgressListener.none()).getSample(0);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
