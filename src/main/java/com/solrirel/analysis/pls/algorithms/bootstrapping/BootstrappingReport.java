package com.solrirel.analysis.pls.algorithms.bootstrapping;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.util.Map;

/**
 * The report of bootstrapping: per parameter group the table of estimates, standard deviations, t
 * and p values and confidence intervals; the samples' estimates when the settings ask for them.
 */
public class BootstrappingReport extends AbstractAlgorithmReport<ModelSubset, BootstrappingResult> {

	public BootstrappingReport(AlgorithmPlugin plugin, AnalysisOptions data, ModelSubset model, BootstrappingResult result,
			ModelFileSettings settings) {
		super(plugin, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		addBootstrapSections(report, options.getStatistics(), options.getSamples(), options.getFailedSamples(),
				modelFileSettings.getBootstrappingAlgorithmSettings().isResultsPerSample());
	}

	/**
	 * The statistics of each parameter group, a line counting the failed samples, and the samples'
	 * estimates when the settings ask for them.
	 */
	public static void addBootstrapSections(AlgorithmReport report, Map<ITranslationKey, Matrix<String, String>> statistics,
			Map<ITranslationKey, Matrix<String, String>> samples, int failedSamples, boolean resultsPerSample) {
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values);
		statistics.forEach((key, table) -> {
			Matrix<String, String> named = table.copy2();
			named.setNameKey(key);
			results.addMatrix(named);
		});
		if (failedSamples > 0) {
			SettingsToStringBuilder failed = new SettingsToStringBuilder(Messages.BootstrappingAlgorithm_samples.translation());
			failed.addLine(Messages.BootstrappingAlgorithm_x_samples_failed.withParameters(failedSamples).translation(), failedSamples);
			results.addMatrix(failed.create());
		}
		if (resultsPerSample) {
			SectionBuilder sampleSection = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_samples);
			samples.forEach((key, values) -> {
				Matrix<String, String> named = values.copy2();
				named.setNameKey(key);
				sampleSection.addMatrix(named);
			});
		}
	}
}
