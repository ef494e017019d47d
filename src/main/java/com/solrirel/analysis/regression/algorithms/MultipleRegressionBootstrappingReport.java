package com.solrirel.analysis.regression.algorithms;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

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
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values);
		options.getStatistics().forEach((key, table) -> {
			Matrix<String, String> named = table.copy2();
			named.setNameKey(key);
			results.addMatrix(named);
		});
		if (options.getFailedSamples() > 0) {
			SettingsToStringBuilder failed = new SettingsToStringBuilder(Messages.BootstrappingAlgorithm_samples.translation());
			failed.addLine(Messages.BootstrappingAlgorithm_x_samples_failed.withParameters(options.getFailedSamples()).translation(),
					options.getFailedSamples());
			results.addMatrix(failed.create());
		}
		if (modelFileSettings.getMultipleRegressionBootstrappingAlgorithmSettings().isResultsPerSample()) {
			SectionBuilder samples = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_samples);
			options.getSamples().forEach((key, values) -> {
				Matrix<String, String> named = values.copy2();
				named.setNameKey(key);
				samples.addMatrix(named);
			});
		}
	}
}
