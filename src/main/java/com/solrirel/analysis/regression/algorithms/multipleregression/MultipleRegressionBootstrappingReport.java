package com.solrirel.analysis.regression.algorithms.multipleregression;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingReport;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;

/**
 * The report of regression bootstrapping: the full data's coefficients and R², then per
 * coefficient group the bootstrap statistics; the samples' estimates when the settings ask for them.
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
	}
}
