/*
 * Holds bootstrapping settings for multiple regression, with defaults such as 5000 samples and a
 * fixed seed, and lists them as a translated seven-line report through SettingsToStringBuilder.
 * Lombok generates accessors, equality and toString. The two JavaFX properties sit as transient
 * fields next to the plain values.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Data
@ToString
public class MultipleRegressionBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    private int samples = 5000;
    private ConfidenceIntervalMethodEnum confidenceIntervalMethod = ConfidenceIntervalMethodEnum.PERCENTILE_BC;
    private double significanceLevel = 0.05;
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
    private boolean parallelProcessing = true;
    private boolean resultsPerSample = false;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;
    /**
     * Because these JavaFX properties are transient, Java serialization skips them, and so do
     * Lombok's generated equals and hashCode.
     */
    transient private DoubleProperty significanceLevelProperty;
    transient private ObjectProperty<TestTypeEnum> testTypeProperty;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        var builder = new SettingsToStringBuilder(Messages.Algorithms_bootstrapping.translation());

        builder.addLine(Messages.Report_generate_results_per_sample.translation(), isResultsPerSample());
        // Enum values are turned into text with toString, so a null confidence interval method,
        // test type or seed type throws NullPointerException while the report is built. Booleans
        // and numbers go to addLine unconverted.
        builder.addLine(Messages.Report_confidence_interval_method.translation(), getConfidenceIntervalMethod().toString());
        builder.addLine(Messages.Report_parallel_processing.translation(), isParallelProcessing());
        builder.addLine(Messages.Report_significance_level.translation(), getSignificanceLevel());
        builder.addLine(Messages.Report_test_type.translation(), getTestType().toString());
        builder.addLine(Messages.Report_samples.translation(), getSamples());
        builder.addLine(Messages.Report_seed.translation(), getSeedType().toString());

        return builder.create();
    }
}
