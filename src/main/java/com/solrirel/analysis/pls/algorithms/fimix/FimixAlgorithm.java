package com.solrirel.analysis.pls.algorithms.fimix;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.FimixAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * FIMIX-PLS: PLS on all cases, then the finite mixture of the inner model's regressions on the
 * construct scores (FiniteMixture), estimated by EM from a random start partition per repetition;
 * the solution with the best lnL is kept. A repetition in which a segment becomes too small for
 * its regressions fails; when all fail, the run is refused.
 */
public class FimixAlgorithm extends AbstractAlgorithm<ModelSubset, FimixResult> {

	public FimixAlgorithm() {
		super(AlgorithmPlugin.FIMIX);
	}

	@Override
	protected FimixResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		FimixAlgorithmSettings s = settings.getFimixAlgorithmSettings();
		PlsResult pls = new PlsAlgorithm(activeDataSet, null).execute(subset, settings, ProgressListener.none());
		FiniteMixture mixture = new FiniteMixture(subset.getLatentVariableMatrix(), pls.getWeights());
		long[] seeds = subset.createSeeds(s.getSeedType(), s.getRepetitions());
		List<FiniteMixture.Fit> fits = new ArrayList<>();
		FiniteMixture.Fit best = null;
		ProgressHandle handle = startProgress(s.getRepetitions(), Messages.FimixAlgorithm_number_of_repetitions);
		for (int r = 0; r < s.getRepetitions() && isActive(); r++) {
			FiniteMixture.Fit fit = mixture.fit(mixture.randomStart(s.getSegments(), new Random(seeds[r])), s.getMaxIterations(),
					s.getStopCriterium().getAccuracy());
			fits.add(fit);
			if (!fit.tooSmall && (best == null || fit.lnL > best.lnL)) {
				best = fit;
			}
			updateProgress(handle, r + 1);
		}
		finishProgress(handle);
		if (best == null) {
			throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, Messages.FimixAlgorithm_error_segment_too_small, null);
		}
		// One segment: the regressions on all cases, for the NEC.
		double[][] all = new double[mixture.cases][1];
		for (double[] row : all) {
			row[0] = 1;
		}
		return new FimixResult(pls, mixture, fits, best, mixture.fit(all, 1, 0).lnL);
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, FimixResult> buildReport(ModelSubset subset, FimixResult result,
			ModelFileSettings settings) {
		return new FimixReport(activeDataSet, subset, result, settings);
	}
}
