/*
 * Holds the bootstrap resampling options for CBSEM and also serves as BootstrapSamplingSettings.
 * The options are sample count, per-sample results, confidence interval method, significance
 * level, test type, parallelism, result complexity and seed type. Lombok @Data supplies accessors
 * and equality, and callSuper includes the superclass state in that equality.
 * getHumanReadableSettings ignores its plugin argument and always emits the same eight lines under
 * the translated bootstrapping title. Enums are passed as toString text, while numbers and flags
 * are passed as their raw values.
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

/**
 * Settings for CBSEM bootstrapping algorithm
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CbsemBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider, BootstrapSamplingSettings {
    private int samples = 500;
    private boolean resultsPerSample = false;
    private ConfidenceIntervalMethodEnum confidenceIntervalMethod = ConfidenceIntervalMethodEnum.PERCENTILE_BC;
    private double significanceLevel = 0.05;
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
    private boolean parallelProcessing  = true;
    private ChinResultAmountEnum bootstrappingComplexity = ChinResultAmountEnum.BASIC_BOOTSTRAPPING;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_cbsem_bootstrapping.translation());

        builder.addLine(Messages.Report_complexity.translation(), bootstrappingComplexity.toString());
        builder.addLine(Messages.Report_generate_results_per_sample.translation(), resultsPerSample);
        builder.addLine(Messages.Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
        builder.addLine(Messages.Report_parallel_processing.translation(), parallelProcessing);
        // The level is passed as a raw double, so the default appears as 0.05 rather than as a
        // percentage, unless the builder formats it.
        builder.addLine(Messages.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Messages.Report_test_type.translation(), testType.toString());
        builder.addLine(Messages.Report_samples.translation(), samples);
        builder.addLine(Messages.Report_seed.translation(), seedType.toString());

        return builder.create();
    }
}
