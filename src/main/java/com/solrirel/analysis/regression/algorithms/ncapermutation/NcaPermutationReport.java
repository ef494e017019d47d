package com.solrirel.analysis.regression.algorithms.ncapermutation;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.regression.algorithms.multipleregression.MultipleRegressionReport;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.analysis.regression.algorithms.nca.NcaReport;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

/**
 * The report of the NCA permutation test: the effect sizes' p values, the NCA of the data, and the
 * permutations' effect sizes if asked for; on the drawn paths the effect sizes with their p values.
 */
public class NcaPermutationReport extends NcaReport<NcaPermutationResult> {

	public NcaPermutationReport(AnalysisOptions data, RegressionInput input, NcaPermutationResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS_PERMUTATION, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(options.pValueTable(0)).addMatrix(options.pValueTable(1));
		fill(report, options.getOriginal());
		for (int line = 0; line < 2; line++) {
			Matrix<String, String> table = options.pValueTable(line);
			MultipleRegressionReport.decorate(report, table.getNameKey(), table, options.getOriginal().getOutcome(), 0, 1);
		}
		if (modelFileSettings.getNcaPermutationAlgorithmSettings().isResultsPerSample()) {
			beginSection(report, Owner.ALGORITHM, Messages.NcaPermutation_permutations).addMatrix(options.sampleTable());
		}
	}
}
