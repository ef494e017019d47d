package com.solrirel.analysis.regression.algorithms.ncapermutation;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.analysis.regression.algorithms.nca.CeilingLine;
import com.solrirel.analysis.regression.algorithms.nca.NcaAlgorithm;
import com.solrirel.analysis.regression.algorithms.nca.NcaResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.NcaPermutationAlgorithmSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.random.RandomSource;
import com.solrirel.math.statistics.Permutations;

import java.util.ArrayList;
import java.util.List;

/**
 * The permutation test of the NCA effect sizes: the outcome is permuted over the cases (one
 * permutation per seed of the settings' seed type), every condition's CE-FDH and CR-FDH effect
 * sizes are computed on each permutation, and an effect size's p value is the share of
 * permutations whose effect size is at least the original one.
 */
public class NcaPermutationAlgorithm extends AbstractAlgorithm<RegressionInput, NcaPermutationResult> {

	public NcaPermutationAlgorithm() {
		super(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS_PERMUTATION);
	}

	@Override
	protected NcaPermutationResult computeResult(RegressionInput input, ModelFileSettings settings) {
		NcaPermutationAlgorithmSettings s = settings.getNcaPermutationAlgorithmSettings();
		NcaResult original = NcaAlgorithm.analyse(input, settings.getNcaAlgorithmSettings().getNumberOfSteps());
		RandomSource source = input.getRandomSources().get(s.getSeedType());
		if (source == null) {
			source = s.getSeedType().isRandom() ? RandomSource.random() : RandomSource.fixed();
		}
		long[] seeds = source.createSeeds(s.getSamples());
		double[] y = input.dependentValues();
		List<double[]> conditions = new ArrayList<>(original.getConditions().values());
		// samples x (CE-FDH effect sizes of the conditions, then CR-FDH)
		double[][] effects = new double[s.getSamples()][];
		parallelProcess(Messages.NcaPermutation_permutations, s.getSamples(), s.isParallelProcessing(), i -> () -> {
			int[] order = Permutations.permutation(seeds[i], 0, y.length);
			double[] permuted = new double[y.length];
			for (int k = 0; k < y.length; k++) {
				permuted[k] = y[order[k]];
			}
			double[] sample = new double[2 * conditions.size()];
			for (int c = 0; c < conditions.size(); c++) {
				CeilingLine[] lines = CeilingLine.of(conditions.get(c), permuted);
				sample[c] = lines[0].getEffectSize();
				sample[conditions.size() + c] = lines[1].getEffectSize();
			}
			return sample;
		}, (i, sample) -> effects[i] = sample);
		return new NcaPermutationResult(original, effects);
	}

	@Override
	protected AbstractAlgorithmReport<RegressionInput, NcaPermutationResult> buildReport(RegressionInput input, NcaPermutationResult result,
			ModelFileSettings settings) {
		return new NcaPermutationReport(activeDataSet, input, result, settings);
	}
}
