/*
 * Holds settings for the NCA permutation run and reports them as five translated lines through
 * SettingsToStringBuilder. The defaults are 5000 samples, a 0.05 significance level, parallel
 * processing on, no per-sample results and a fixed seed. Lombok supplies accessors and equality
 * that includes inherited state.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class NcaPermutationAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    private int samples = 5000;
    private double significanceLevel = 0.05;
    private boolean parallelProcessing = true;
    private boolean resultsPerSample = false;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    public NcaPermutationAlgorithmSettings() {

    }

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        var builder = new SettingsToStringBuilder(Messages.Algorithms_nca_permutation.translation());

        builder.addLine(Messages.Report_generate_results_per_sample.translation(), isResultsPerSample());
        builder.addLine(Messages.Report_parallel_processing.translation(), isParallelProcessing());
        builder.addLine(Messages.Report_significance_level.translation(), getSignificanceLevel());
        builder.addLine(Messages.Report_samples.translation(), getSamples());
        // The seed type is converted with toString, so a null value throws NullPointerException
        // while the report is built. The other values are passed to addLine as they are.
        builder.addLine(Messages.Report_seed.translation(), getSeedType().toString());

        return builder.create();
    }
}
