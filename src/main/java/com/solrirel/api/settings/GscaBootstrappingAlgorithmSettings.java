/*
 * Holds the bootstrapping settings for GSCA: sample count, confidence-interval method,
 * significance level, test type, parallelism, result complexity, per-sample output and seed type,
 * each with a default. getHumanReadableSettings lists them in a fixed order as report lines under
 * the GSCA bootstrapping title.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class GscaBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider, BootstrapSamplingSettings {

	private int samples = 500;
	/**
	 * The default confidence-interval method is PERCENTILE_BC, and the default significance level
	 * is 0.05, used with a two-tailed test.
	 */
	private ConfidenceIntervalMethodEnum confidenceIntervalMethod = ConfidenceIntervalMethodEnum.PERCENTILE_BC;
	private double significanceLevel = 0.05;
	private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
	private boolean parallelProcessing = true;
	private ChinResultAmountEnum bootstrappingComplexity = ChinResultAmountEnum.BASIC_BOOTSTRAPPING;
	private boolean resultsPerSample = false;
	/**
	 * A FIXED seed type is the default setting for how the random seed is chosen.
	 */
	private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(final AlgorithmPlugin plugin) {
		final SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_gsca_bootstrapping.translation());
		// The enum-valued fields must not be null here, because toString is called on each of
		// them. The boolean and numeric fields are passed as they are.
		builder.addLine(Messages.Report_complexity.translation(), bootstrappingComplexity.toString());
		builder.addLine(Messages.Report_generate_results_per_sample.translation(), resultsPerSample);
		builder.addLine(Messages.Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
		builder.addLine(Messages.Report_parallel_processing.translation(), parallelProcessing);
		builder.addLine(Messages.Report_significance_level.translation(), significanceLevel);
		builder.addLine(Messages.Report_test_type.translation(), testType.toString());
		builder.addLine(Messages.Report_samples.translation(), samples);
		builder.addLine(Messages.Report_seed.translation(), seedType.toString());
		return builder.create();
	}

}
