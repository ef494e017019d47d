/*
 * Holds the options for a confirmatory tetrad analysis: sample count, test type, significance
 * level, parallel flag and seed type. Lombok generates accessors, plus equality and hash code that
 * include the parent's fields. The class renders these options as a translated report table and
 * builds itself from a legacy settings object.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TetradAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    private int samples = 10_000;

    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;

    private double significanceLevel = .1;

    /**
     * Lombok drops the "is" prefix for boolean fields, so the accessors are isParallelProcessing()
     * and setParallelProcessing(), which migrateFrom uses.
     */
    private boolean isParallelProcessing = true;

    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_confirmatory_tetrad_analysis.translation());
        builder.addLine(Messages.Report_samples.translation(), samples);
        builder.addLine(Messages.Report_processes.translation(), isParallelProcessing);
        builder.addLine(Messages.Report_significance_level.translation(), significanceLevel);
        builder.addLine(Messages.Report_test_type.translation(), testType.toString());
        builder.addLine(Messages.Report_seed.translation(), seedType.toString());
        return builder.create();
    }

    /**
     * A null legacy object gives the field defaults: 10,000 samples, two-tailed, 0.1, parallel and
     * a fixed seed. Otherwise the parent's migrate copies the shared fields first, and then the
     * tetrad fields are copied.
     */
    public static TetradAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.TetradAlgorithmSettings legacy) {
        TetradAlgorithmSettings settings = new TetradAlgorithmSettings();
        if (legacy == null) {
            return settings;
        }

        AbstractAlgorithmSettings.migrate(settings, legacy);
        settings.setSamples(legacy.getSamples());
        settings.setTestType(MigrationHelper.migrateEnum(TestTypeEnum.class, legacy.getTestType()));
        settings.setSignificanceLevel(legacy.getSignificanceLevel());
        // seedType is not copied, so migrated settings keep the FIXED default.
        settings.setParallelProcessing(legacy.isParallelProcessing());
        return settings;
    }

}
