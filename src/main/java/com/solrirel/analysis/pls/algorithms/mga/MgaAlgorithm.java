package com.solrirel.analysis.pls.algorithms.mga;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingAlgorithm;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.BootstrappingAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.TTestAlgorithmSettings;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.distribution.TDistribution;

/**
 * Multigroup analysis (MGA): each chosen data group is bootstrapped (PLS, or consistent PLS), and
 * each group of side A is compared with each other group of side B: the difference of the
 * estimates, the PLS-MGA p values (Henseler), the parametric test (pooled standard errors) and the
 * Welch–Satterthwaite test; and per group the bias-corrected percentile intervals.
 */
public class MgaAlgorithm extends AbstractAlgorithm<ModelSubset, GroupComparison> {

	private final boolean consistent;

	public MgaAlgorithm(boolean consistent) {
		super(consistent ? AlgorithmPlugin.MGAC : AlgorithmPlugin.MGA);
		this.consistent = consistent;
	}

	@Override
	protected GroupComparison computeResult(ModelSubset subset, ModelFileSettings settings) {
		TTestAlgorithmSettings groups = settings.getTTestAlgorithmSettings();
		List<VirtualGroup[]> pairs = pairs(groups.getGroupsA(), groups.getGroupsB());
		Set<VirtualGroup> compared = new LinkedHashSet<>();
		pairs.forEach(pair -> compared.addAll(List.of(pair)));
		Map<VirtualGroup, BootstrappingResult> results = new LinkedHashMap<>();
		Map<VirtualGroup, Integer> sizes = new LinkedHashMap<>();
		reportMessage(Messages.MgaAlgorithm_bootstrapping_x_groups.withParameters(compared.size()));
		for (VirtualGroup group : compared) {
			if (!isActive()) {
				return null;
			}
			ModelSubset data = GroupData.subsetOf(subset, GroupData.rowsOf(getContext(), subset, group));
			sizes.put(group, data.getSampleSize());
			results.put(group, new BootstrappingAlgorithm(consistent).execute(data, settings, getMonitor()));
		}
		GroupComparison result = new GroupComparison();
		compared.forEach(group -> result.getGroups().add(group.getName()));
		runWithProgress(Messages.MgaAlgorithm_combining_x_with_y_groups.withParameters(groups.getGroupsA().size(), groups.getGroupsB().size()),
				() -> compare(result, results, sizes, pairs, settings.getBootstrappingAlgorithmSettings()));
		return result;
	}

	/** Each group of side A with each other group of side B; refused without one such pair. */
	static List<VirtualGroup[]> pairs(Set<VirtualGroup> groupsA, Set<VirtualGroup> groupsB) {
		if (groupsA == null || groupsA.isEmpty()) {
			throw GroupData.refusal(Messages.MgaAlgorithm_at_least_one_datagroup_a_must_be_chosen);
		}
		if (groupsB == null || groupsB.isEmpty()) {
			throw GroupData.refusal(Messages.MgaAlgorithm_at_least_one_datagroup_b_must_be_chosen);
		}
		List<VirtualGroup[]> pairs = new ArrayList<>();
		groupsA.forEach(a -> groupsB.stream().filter(b -> !b.equals(a)).forEach(b -> pairs.add(new VirtualGroup[] { a, b })));
		if (pairs.isEmpty()) {
			throw GroupData.refusal(Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen);
		}
		return pairs;
	}

	private void compare(GroupComparison result, Map<VirtualGroup, BootstrappingResult> results, Map<VirtualGroup, Integer> sizes,
			List<VirtualGroup[]> pairs, BootstrappingAlgorithmSettings s) {
		double tail = s.getSignificanceLevel() * s.getTestType().getNumber() / 2;
		for (ITranslationKey key : results.values().iterator().next().getStatistics().keySet()) {
			List<String> parameters = results.values().iterator().next().getStatistics().get(key).getRowHeaders();
			Map<String, double[]> estimates = new LinkedHashMap<>(), intervals = new LinkedHashMap<>();
			results.forEach((group, r) -> {
				Matrix<String, String> statistics = r.getStatistics().get(key);
				Matrix<String, String> samples = r.getSamples().get(key);
				String name = group.getName();
				double[] original = statistics.getColumnValues(BootstrappingResult.ORIGINAL);
				estimates.put(GroupComparison.title(Messages.MgaAlgorithm_original_x, name), original);
				estimates.put(GroupComparison.title(Messages.MgaAlgorithm_mean_x, name), statistics.getColumnValues(BootstrappingResult.MEAN));
				estimates.put(GroupComparison.title(Messages.MgaAlgorithm_stdev_x, name), statistics.getColumnValues(BootstrappingResult.STANDARD_DEVIATION));
				estimates.put(GroupComparison.title(Messages.MgaAlgorithm_t_values_x, name), statistics.getColumnValues(BootstrappingResult.T_STATISTIC));
				estimates.put(GroupComparison.title(Messages.MgaAlgorithm_p_values_x, name), statistics.getColumnValues(BootstrappingResult.P_VALUE));
				intervals.put(GroupComparison.title(Messages.MgaAlgorithm_original_x, name), original);
				intervals.put(GroupComparison.title(Messages.MgaAlgorithm_mean_x, name), statistics.getColumnValues(BootstrappingResult.MEAN));
				double[][] bounds = new double[2][parameters.size()];
				for (int p = 0; p < parameters.size(); p++) {
					double[] interval = BootstrappingAlgorithm.corrected(samples.getColumnValues(p), original[p], tail, 0);
					bounds[0][p] = interval[0];
					bounds[1][p] = interval[1];
				}
				intervals.put(String.format("%.1f%% (%s)", 100 * tail, name), bounds[0]);
				intervals.put(String.format("%.1f%% (%s)", 100 * (1 - tail), name), bounds[1]);
			});
			result.add(Messages.MgaAlgorithm_bootstrapping_results, key, parameters, estimates);
			result.add(Messages.MgaAlgorithm_confidence_intervals_bias_corrected, key, parameters, intervals);
			Map<String, double[]> mga = new LinkedHashMap<>(), parametric = new LinkedHashMap<>(), welch = new LinkedHashMap<>();
			for (VirtualGroup[] pair : pairs) {
				BootstrappingResult a = results.get(pair[0]), b = results.get(pair[1]);
				int na = sizes.get(pair[0]), nb = sizes.get(pair[1]);
				String x = pair[0].getName(), y = pair[1].getName();
				double[][] columns = new double[7][parameters.size()];
				for (int p = 0; p < parameters.size(); p++) {
					double difference = a.getStatistics().get(key).get(p, BootstrappingResult.ORIGINAL) - b.getStatistics().get(key).get(p, BootstrappingResult.ORIGINAL);
					double seA = a.getStatistics().get(key).get(p, BootstrappingResult.STANDARD_DEVIATION);
					double seB = b.getStatistics().get(key).get(p, BootstrappingResult.STANDARD_DEVIATION);
					columns[0][p] = difference;
					columns[1][p] = plsMga(a.getSamples().get(key).getColumnValues(p), b.getSamples().get(key).getColumnValues(p));
					columns[2][p] = columns[1][p] < 0.5 ? 2 * columns[1][p] : 2 * (1 - columns[1][p]);
					// parametric: standard errors pooled over both groups, na + nb - 2 degrees of freedom
					double pooled = Math.sqrt((na - 1.0) * (na - 1) / (na + nb - 2) * seA * seA + (nb - 1.0) * (nb - 1) / (na + nb - 2) * seB * seB)
							* Math.sqrt(1.0 / na + 1.0 / nb);
					columns[3][p] = Math.abs(difference) / pooled;
					columns[4][p] = pValue(columns[3][p], na + nb - 2, s);
					// Welch–Satterthwaite: unequal variances, Satterthwaite's degrees of freedom
					double va = (na - 1.0) / na * seA * seA, vb = (nb - 1.0) / nb * seB * seB;
					columns[5][p] = Math.abs(difference) / Math.sqrt(va + vb);
					columns[6][p] = pValue(columns[5][p], (va + vb) * (va + vb) / (va * va / (na - 1) + vb * vb / (nb - 1)) - 2, s);
				}
				mga.put(GroupComparison.title(Messages.MgaAlgorithm_diff_x_y, x, y), columns[0]);
				mga.put(GroupComparison.title(Messages.MgaAlgorithm_p_value_original_x_vs_y, x, y), columns[1]);
				mga.put(GroupComparison.title(Messages.MgaAlgorithm_p_value_new_x_vs_y, x, y), columns[2]);
				parametric.put(GroupComparison.title(Messages.MgaAlgorithm_diff_x_y, x, y), columns[0]);
				parametric.put(GroupComparison.title(Messages.MgaAlgorithm_t_value_x_vs_y, x, y), columns[3]);
				parametric.put(GroupComparison.title(Messages.MgaAlgorithm_p_value_x_vs_y, x, y), columns[4]);
				welch.put(GroupComparison.title(Messages.MgaAlgorithm_diff_x_y, x, y), columns[0]);
				welch.put(GroupComparison.title(Messages.MgaAlgorithm_t_value_x_vs_y, x, y), columns[5]);
				welch.put(GroupComparison.title(Messages.MgaAlgorithm_p_value_x_vs_y, x, y), columns[6]);
			}
			result.add(Messages.MgaAlgorithm_pls_mga, key, parameters, mga);
			result.add(Messages.MgaAlgorithm_parametric_test, key, parameters, parametric);
			result.add(Messages.MgaAlgorithm_welch_satterthwait_test, key, parameters, welch);
		}
	}

	/**
	 * PLS-MGA (Henseler): one-tailed p value of the estimate of group A exceeding that of group B,
	 * 1 - Σ_i Σ_j Θ(2 mean_A - a_i - 2 mean_B + b_j) / (|A| |B|) over the bootstrap samples, with Θ the
	 * unit step (1 for positive arguments).
	 */
	static double plsMga(double[] a, double[] b) {
		double meanA = Arrays.stream(a).average().orElse(Double.NaN), meanB = Arrays.stream(b).average().orElse(Double.NaN);
		long count = 0;
		for (double ai : a) {
			for (double bj : b) {
				count += 2 * meanA - ai - 2 * meanB + bj > 0 ? 1 : 0;
			}
		}
		return 1 - count / ((double) a.length * b.length);
	}

	/** The p value of a t statistic as bootstrapping takes it: two-tailed, or one-tailed by the test type. */
	private static double pValue(double t, double freedom, BootstrappingAlgorithmSettings s) {
		return 2 * (1 - new TDistribution(freedom).cumulativeProbability(t)) / s.getTestType().getNumber();
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, GroupComparison> buildReport(ModelSubset subset, GroupComparison result,
			ModelFileSettings settings) {
		return new GroupComparisonReport(getPlugin(), activeDataSet, subset, result, settings);
	}
}
