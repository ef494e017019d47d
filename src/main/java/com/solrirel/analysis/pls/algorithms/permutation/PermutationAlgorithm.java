package com.solrirel.analysis.pls.algorithms.permutation;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.analysis.pls.algorithms.mga.GroupComparison;
import com.solrirel.analysis.pls.algorithms.mga.GroupComparisonReport;
import com.solrirel.analysis.pls.algorithms.mga.GroupData;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PermutationAlgorithmSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.EffectStats;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.math.statistics.Permutations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * Permutation test of two data groups: the model is estimated (PLS, or consistent PLS) in both
 * groups, then again for each random reassignment of the pooled cases to groups of the same sizes.
 * A difference's permutation p value is the share of permutations whose difference is at least as
 * large (in absolute value; one-tailed: in the original direction). MICOM: step 2 correlates the
 * pooled data's scores under both groups' weights (p: share of permutations correlating less),
 * steps 3a and 3b compare the groups' means and log variances of the pooled estimation's scores.
 */
public class PermutationAlgorithm extends AbstractAlgorithm<ModelSubset, GroupComparison> {

	private static final List<ITranslationKey> MICOM = List.of(Messages.PermutationAlgorithm_step_2, Messages.PermutationAlgorithm_step_3a,
			Messages.PermutationAlgorithm_step_3b);

	private final BootstrappingAlgorithm estimator;

	public PermutationAlgorithm(boolean consistent) {
		super(consistent ? AlgorithmPlugin.PERMUTATIONC : AlgorithmPlugin.PERMUTATION);
		this.estimator = new BootstrappingAlgorithm(consistent);
	}

	@Override
	protected GroupComparison computeResult(ModelSubset subset, ModelFileSettings settings) {
		PermutationAlgorithmSettings s = settings.getPermutationAlgorithmSettings();
		if (s.getGroupA() == null) {
			throw GroupData.refusal(Messages.PermutationAlgorithm_group_a_must_not_be_null);
		}
		if (s.getGroupB() == null) {
			throw GroupData.refusal(Messages.PermutationAlgorithm_group_b_must_not_be_null);
		}
		if (s.getGroupA().equals(s.getGroupB())) {
			throw GroupData.refusal(Messages.PermutationAlgorithm_groups_must_be_different);
		}
		int[] rowsA = GroupData.rowsOf(getContext(), subset, s.getGroupA());
		int[] rowsB = GroupData.rowsOf(getContext(), subset, s.getGroupB());
		ModelSubset pooled = GroupData.subsetOf(subset, IntStream.concat(IntStream.of(rowsA), IntStream.of(rowsB)).toArray());
		int n = pooled.getSampleSize();
		reportMessage(Messages.PermutationAlgorithm_calculating_original_samples_for_the_two_groups);
		PlsResult all = estimator.estimate(options(pooled, settings), ChinResultAmountEnum.BASIC_BOOTSTRAPPING, pooled, settings);
		Matrix<String, IManifestVariable> standardized = MatrixOps.standardize(pooled.getManifestData(), options(pooled, settings));
		Matrix<String, ILatentVariable> scores = standardized.matrixProduct(all.getOuterWeights());
		Map<ITranslationKey, double[][]> original = differences(pooled, IntStream.range(0, n).toArray(), rowsA.length, standardized, scores, settings);
		Map<ITranslationKey, List<String>> labels = new LinkedHashMap<>();
		estimator.parameters(pooled, all).forEach((key, m) -> labels.put(key, m.getColumnHeaders()));
		MICOM.forEach(key -> labels.put(key, scores.getColumnHeaders().stream().map(ElementLabels::toLabel).toList()));

		RandomSource source = subset.getRandomSources().get(s.getSeedType());
		long[] seeds = (source != null ? source : s.getSeedType().isRandom() ? RandomSource.random() : RandomSource.fixed()).createSeeds(s.getSamples());
		List<Map<ITranslationKey, double[][]>> permutations = new ArrayList<>();
		parallelProcess(Messages.PermutationAlgorithm_running_permutations, s.getSamples(), s.isParallelProcessing(),
				i -> () -> {
					try {
						return differences(pooled, Permutations.permutation(seeds[i], 0, n), rowsA.length, standardized, scores, settings);
					} catch (RuntimeException e) {
						// a permutation whose groups cannot be estimated is left out
						return null;
					}
				},
				(i, d) -> permutations.add(d));
		permutations.removeIf(d -> d == null);
		if (!isActive() || permutations.isEmpty()) {
			return null;
		}
		GroupComparison result = new GroupComparison();
		runWithProgress(Messages.PermutationAlgorithm_assembling_results, () -> assemble(result, original, permutations, s, labels));
		return result;
	}

	/**
	 * The estimates of both groups when the first sizeA of the given order of the pooled cases form
	 * group A and the others group B: per parameter group the rows A, B and A - B; for MICOM one
	 * row of step 2's correlations (the standardized pooled data's scores under both groups'
	 * weights), 3a's mean and 3b's log variance differences of the pooled estimation's scores.
	 */
	private Map<ITranslationKey, double[][]> differences(ModelSubset pooled, int[] order, int sizeA,
			Matrix<String, IManifestVariable> standardized, Matrix<String, ILatentVariable> scores, ModelFileSettings settings) {
		int[] a = Arrays.copyOfRange(order, 0, sizeA), b = Arrays.copyOfRange(order, sizeA, order.length);
		ModelSubset groupA = GroupData.subsetOf(pooled, a), groupB = GroupData.subsetOf(pooled, b);
		PlsResult resultA = estimator.estimate(options(groupA, settings), ChinResultAmountEnum.BASIC_BOOTSTRAPPING, groupA, settings);
		PlsResult resultB = estimator.estimate(options(groupB, settings), ChinResultAmountEnum.BASIC_BOOTSTRAPPING, groupB, settings);
		Map<ITranslationKey, Matrix<String, String>> parametersA = estimator.parameters(groupA, resultA);
		Map<ITranslationKey, Matrix<String, String>> parametersB = estimator.parameters(groupB, resultB);
		Map<ITranslationKey, double[][]> result = new LinkedHashMap<>();
		parametersA.forEach((key, m) -> {
			double[] x = m.getRowValues(0), y = parametersB.get(key).getRowValues(0);
			result.put(key, new double[][] { x, y, IntStream.range(0, x.length).mapToDouble(j -> x[j] - y[j]).toArray() });
		});
		Matrix<String, ILatentVariable> underA = standardized.matrixProduct(resultA.getOuterWeights());
		Matrix<String, ILatentVariable> underB = standardized.matrixProduct(resultB.getOuterWeights());
		double[][] micom = new double[3][scores.columns()];
		for (int j = 0; j < scores.columns(); j++) {
			double[] x = underA.getColumnValues(j), y = underB.getColumnValues(j), s = scores.getColumnValues(j);
			double[] inA = IntStream.of(a).mapToDouble(row -> s[row]).toArray(), inB = IntStream.of(b).mapToDouble(row -> s[row]).toArray();
			micom[0][j] = EffectStats.correlation(x, y);
			micom[1][j] = EffectStats.mean(inA) - EffectStats.mean(inB);
			micom[2][j] = Math.log(EffectStats.variance(inA) / EffectStats.variance(inB));
		}
		for (int k = 0; k < 3; k++) {
			result.put(MICOM.get(k), new double[][] { micom[k] });
		}
		return result;
	}

	private static AnalysisOptions options(ModelSubset subset, ModelFileSettings settings) {
		return AnalysisOptions.create(settings.getDataSettings().getAlgorithm(), subset.getCaseWeights());
	}

	private void assemble(GroupComparison result, Map<ITranslationKey, double[][]> original, List<Map<ITranslationKey, double[][]>> permutations,
			PermutationAlgorithmSettings s, Map<ITranslationKey, List<String>> labels) {
		double tail = s.getSignificanceLevel() * s.getTestType().getNumber() / 2;
		String groupA = s.getGroupA().getName(), groupB = s.getGroupB().getName();
		result.getGroups().addAll(List.of(groupA, groupB));
		for (Map.Entry<ITranslationKey, double[][]> entry : original.entrySet()) {
			ITranslationKey key = entry.getKey();
			boolean micom = MICOM.contains(key);
			double[] difference = entry.getValue()[micom ? 0 : 2];
			List<String> parameters = labels.get(key);
			Map<String, double[]> columns = new LinkedHashMap<>();
			if (!micom) {
				columns.put(GroupComparison.title(Messages.PermutationAlgorithm_original_y, groupA), entry.getValue()[0]);
				columns.put(GroupComparison.title(Messages.PermutationAlgorithm_original_y, groupB), entry.getValue()[1]);
			}
			boolean correlation = key == Messages.PermutationAlgorithm_step_2;
			columns.put(GroupComparison.title(correlation ? Messages.PermutationAlgorithm_original_correlation : Messages.PermutationAlgorithm_original_difference), difference);
			double[][] values = new double[4][difference.length];
			Matrix<String, String> samples = new Matrix<>(IntStream.range(0, permutations.size()).mapToObj(Integer::toString).toList(),
					parameters);
			for (int p = 0; p < difference.length; p++) {
				final int parameter = p;
				double[] drawn = permutations.stream().mapToDouble(d -> d.get(key)[micom ? 0 : 2][parameter]).toArray();
				samples.setColumn(p, drawn);
				double o = difference[p];
				values[0][p] = Arrays.stream(drawn).average().orElse(Double.NaN);
				values[1][p] = BootstrappingAlgorithm.quantile(drawn, correlation ? s.getSignificanceLevel() : tail);
				values[2][p] = BootstrappingAlgorithm.quantile(drawn, 1 - tail);
				values[3][p] = Arrays.stream(drawn).filter(d -> correlation ? d <= o
						: s.getTestType() == TestTypeEnum.TWO_TAILED ? Math.abs(d) >= Math.abs(o) : d * Math.signum(o) >= Math.abs(o)).count()
						/ (double) drawn.length;
			}
			columns.put(GroupComparison.title(correlation ? Messages.PermutationAlgorithm_correlation_permutation_mean
					: Messages.PermutationAlgorithm_permutation_mean_difference), values[0]);
			columns.put(String.format("%.1f%%", 100 * (correlation ? s.getSignificanceLevel() : tail)), values[1]);
			if (!correlation) {
				columns.put(String.format("%.1f%%", 100 * (1 - tail)), values[2]);
			}
			columns.put(GroupComparison.title(Messages.PermutationAlgorithm_permutation_p_values), values[3]);
			result.add(micom ? Messages.PermutationAlgorithm_micom : Messages.PermutationAlgorithm_permutation_p_values, key, parameters, columns);
			if (s.isResultsPerSample()) {
				samples.setNameKey(key);
				result.getSections().computeIfAbsent(Messages.PermutationAlgorithm_permutations, k -> new ArrayList<>()).add(samples);
			}
		}
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, GroupComparison> buildReport(ModelSubset subset, GroupComparison result,
			ModelFileSettings settings) {
		return new GroupComparisonReport(getPlugin(), activeDataSet, subset, result, settings);
	}
}
