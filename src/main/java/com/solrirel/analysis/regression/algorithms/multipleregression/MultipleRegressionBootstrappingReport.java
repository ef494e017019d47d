package com.solrirel.analysis.regression.algorithms.multipleregression;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingReport;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

/**
 * The report of regression bootstrapping: the full data's coefficients and R², then per
 * coefficient group the bootstrap statistics; the samples' estimates when the settings ask for them;
 * on the drawn model the coefficients with their bootstrap p values, the p values, R².
 */
public class MultipleRegressionBootstrappingReport extends AbstractAlgorithmReport<RegressionInput, MultipleRegressionBootstrappingResult> {

	public MultipleRegressionBootstrappingReport(AnalysisOptions data, RegressionInput input, MultipleRegressionBootstrappingResult result,
			ModelFileSettings settings) {
		super(AlgorithmPlugin.MULTIPLE_REGRESSION_BOOTSTRAPPING, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		MultipleRegressionResult full = options.getOriginal();
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(full.coefficientTable(false))
				.addMatrix(full.coefficientTable(true)).addMatrix(full.fitTable(model.getDependent().getCaption()));
		BootstrappingReport.addBootstrapSections(report, options.getStatistics(), options.getSamples(), options.getFailedSamples(),
				modelFileSettings.getMultipleRegressionBootstrappingAlgorithmSettings().isResultsPerSample());
		String dependent = model.getDependent().getCaption();
		options.getStatistics().forEach((key, table) -> MultipleRegressionReport.decorate(report, key, table, dependent,
				BootstrappingResult.ORIGINAL, BootstrappingResult.P_VALUE));
		Matrix<String, String> coefficients = options.getStatistics().get(Messages.MultipleRegressionAlgorithm_unstandardized_coefficients);
		if (coefficients != null) {
			MultipleRegressionReport.decorate(report, Messages.MultipleRegressionAlgorithm_p_value, coefficients, dependent, BootstrappingResult.P_VALUE, -1);
		}
		report.decorateNodes(DecoratorType.DEPENDENT, Messages.ReportCommons_r_square, full.fitTable(dependent).subMatrixByColumn(0), null);
	}
}
