package com.solrirel.analysis.licensing.probe;

import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithm;
import com.solrirel.analysis.process.algorithms.pathanalysis.ProcessAlgorithmResult;
import com.solrirel.api.settings.ModelFileSettings;

import java.util.concurrent.Callable;

/**
 * One bootstrap sample: the PROCESS path analysis of the cases drawn with the seed. A sample whose
 * regressions cannot be estimated (collinear drawn cases) gives null.
 */
class BootstrapSampleTask implements Callable<ProcessAlgorithmResult> {

	private final ProcessAlgorithmData data;
	private final ModelFileSettings settings;
	private final long seed;

	BootstrapSampleTask(ProcessAlgorithmData data, ModelFileSettings settings, long seed) {
		this.data = data;
		this.settings = settings;
		this.seed = seed;
	}

	@Override
	public ProcessAlgorithmResult call() {
		try {
			return new ProcessAlgorithm().execute(data.bootstrapSample(seed), settings, ProgressListener.none());
		} catch (AnalysisException e) {
			return null;
		}
	}
}
