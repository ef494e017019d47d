/*
 * Holds the resampling options of the process bootstrapping run, lists them as translated report
 * rows, and builds an instance from the legacy settings class. The field initializers supply the
 * defaults that remain for a null legacy object or for any field migrateFrom leaves alone.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the "Process Bootstrapping" algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class ProcessBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    private int samples = 5000;
    private boolean resultsPerSample = false;
    private ConfidenceIntervalMethodEnum confidenceIntervalMethod = ConfidenceIntervalMethodEnum.PERCENTILE_BC;
    /**
     * The default is 0.05, paired with the two-tailed test type below; migrateFrom copies the
     * legacy value unchanged.
     */
    private double significanceLevel = 0.05;
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
    private boolean parallelProcessing = true;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    /**
     * {@inheritDoc}.
     */
    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_bootstrapping.translation());
        // Enum rows use toString while numbers and booleans go to addLine directly; the report
        // order differs from the field order, starting with the interval method and ending with
        // samples and seed.
        builder.addLine(Messages.Report_confidence_interval_method.translation(), this.confidenceIntervalMethod.toString());
        builder.addLine(Messages.Report_generate_results_per_sample.translation(), resultsPerSample);
        builder.addLine(Messages.Report_parallel_processing.translation(), parallelProcessing);
        builder.addLine(Messages.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Messages.Report_test_type.translation(), this.testType.toString());
        builder.addLine(Messages.Report_samples.translation(), samples);
        builder.addLine(Messages.Report_seed.translation(), seedType.toString());
        return builder.create();
    }

    /**
     * Copy the settings from a legacy settings object.
     *
     * @param old The old legacy settings object.
     * @return The new settings
     */
    public static ProcessBootstrappingAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.ProcessBootstrappingAlgorithmSettings old) {
        ProcessBootstrappingAlgorithmSettings self = new ProcessBootstrappingAlgorithmSettings();
        // Null yields the defaults: 5000 samples, PERCENTILE_BC intervals and parallel processing
        // on.
        if (old == null) return self;

        migrate(self, old);
        self.setSamples(old.getSamples());
        // Enum values are converted with MigrationHelper.migrateEnum into the target enum class,
        // while numbers and booleans are copied as is; resultsPerSample and seedType are not set,
        // so they keep false and FIXED.
        self.setConfidenceIntervalMethod(MigrationHelper.migrateEnum(ConfidenceIntervalMethodEnum.class, old.getConfidenceIntervalMethod()));
        self.setSignificanceLevel(old.getSignificanceLevel());
        self.setTestType(MigrationHelper.migrateEnum(TestTypeEnum.class, old.getTestType()));
        self.setParallelProcessing(old.isParallelProcessing());
        return self;
    }

}
