/*
 * Settings for the finite mixture segmentation (FIMIX) algorithm: segment count, stop criterion,
 * iteration limit, repetitions and seed type. It renders these as a translated report table and
 * builds an instance from legacy FIMIX settings.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public final class FimixAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    /**
     * Field initializers are the defaults: 2 segments, 5000 iterations, 10 repetitions and a fixed
     * seed. Migration and a null legacy object both start from them.
     */
    private int segments = 2;
    private StopCriterium stopCriterium = StopCriterium.TEN_HIGH_MINUS_7;
    private int maxIterations = 5000;
    private int repetitions = 10;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        // Rows appear in the order added: iterations, repetitions, segments, stop criterion, seed.
        var builder = new SettingsToStringBuilder(Messages.Algorithms_finite_mixture_segmentation_fimix.translation());

        builder.addLine(Messages.Report_maximum_iterations.translation(), maxIterations);
        builder.addLine(Messages.Report_number_of_repetitions.translation(), repetitions);
        builder.addLine(Messages.Report_number_of_segments.translation(), segments);
        builder.addLine(Messages.Report_stop_criterion.translation(), stopCriterium);
        builder.addLine(Messages.Report_seed.translation(), seedType.toString());

        return builder.create();
    }

    public static FimixAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.FimixAlgorithmSettings old) {
        FimixAlgorithmSettings ret = new FimixAlgorithmSettings();
        // A null legacy object gives the default settings, not null.
        if(old == null) return ret;
        // old.migrate() runs before any legacy getter is read, so every copied value is read after
        // that call.
        old.migrate();
        // The base-class fields are handed to AbstractAlgorithmSettings.migrate before the FIMIX
        // fields are copied.
        AbstractAlgorithmSettings.migrate(ret, old);
        ret.setSegments(old.getSegments());
        ret.setStopCriterium(
                MigrationHelper.migrateEnum(
                        StopCriterium.class,
                        old.getStopCriterium()
                )
        );
        ret.setMaxIterations(old.getMaxIterations());
        // seedType is not copied, so a migrated instance always keeps the FIXED default.
        ret.setRepetitions(old.getRepetitions());
        return ret;
    }
}
