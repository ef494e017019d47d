package com.solrirel.analysis.pls.algorithms.mga;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingReport;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of a comparison of data groups: its sections with their tables; on the drawn model
 * per data group its estimates, and the differences.
 */
public class GroupComparisonReport extends AbstractAlgorithmReport<ModelSubset, GroupComparison> {

	public GroupComparisonReport(AlgorithmPlugin plugin, AnalysisOptions data, ModelSubset model, GroupComparison result,
			ModelFileSettings settings) {
		super(plugin, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		options.getSections().forEach((title, tables) -> tables.forEach(beginSection(report, Owner.ALGORITHM, title)::addMatrix));
		// per data group its estimates (MGA: with its bootstrap's t and p values) as segments; MGA's path differences per
		// pair of groups as further segments, the permutation test's difference (with its p value) in every segment
		boolean mga = options.getSections().containsKey(Messages.MgaAlgorithm_pls_mga);
		ITranslationKey estimates = mga ? Messages.MgaAlgorithm_bootstrapping_results : Messages.PermutationAlgorithm_permutation_p_values;
		Matrix<String, String> differences = options.get(mga ? Messages.MgaAlgorithm_pls_mga : estimates, Messages.ReportCommons_path_coefficients);
		List<String> segments = new ArrayList<>(options.getGroups());
		for (int g = 0; g < options.getGroups().size(); g++) {
			// MGA's columns: per group original, mean, standard deviation, t and p value; the permutation's: per group original
			int first = mga ? 5 * g : g;
			report.setModelIndex(g);
			BootstrappingReport.decorate(report, model, key -> options.get(estimates, key), first,
					mga ? first + BootstrappingResult.P_VALUE : -1, mga ? first + BootstrappingResult.T_STATISTIC : -1);
		}
		int columns = differences != null ? differences.columns() : 0;
		for (int c = 0; mga && c < columns; c += 3) {
			report.setModelIndex(segments.size());
			segments.add(differences.getColumnHeader(c));
			// the pair's differences with their two-tailed PLS-MGA p values, under the choices the groups' segments have
			BootstrappingReport.decorate(report, model, key -> options.get(Messages.MgaAlgorithm_pls_mga, key), c, c + 2, -1);
		}
		report.setModelIndex(null);
		if (!mga) {
			report.decorateConnections(DecoratorType.INNER_MODEL, Messages.PermutationAlgorithm_original_difference,
					BootstrappingReport.inner(model, differences, 2), BootstrappingReport.inner(model, differences, columns - 1));
		}
		report.setSegments(segments);
	}
}
