/*
 * Holds the cross-validation parameters of the prediction run, lists them as translated report
 * rows, and converts the legacy settings class into this one.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PredictionType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the "PLSPredict" algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class PredictSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    /**
     * The defaults give ten folds repeated ten times, which the report shows unless a caller or
     * migrateFrom overwrites them.
     */
    private int folds = 10;
    private int repetitions = 10;
    private PredictionType predictionType = PredictionType.EARLY;
    private RandomSeedEnum seedType = RandomSeedEnum.FIXED;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Predict_plspredict_settings.translation());
        builder.addLine(Messages.Predict_number_of_folds.translation(), folds);
        builder.addLine(Messages.Predict_no_of_repetitions.translation(), repetitions);
        // predictionType is passed as the enum itself rather than through toString, unlike the
        // seed row below.
        builder.addLine(Messages.Predict_prediction_type.translation(), predictionType);
        builder.addLine(Messages.Report_seed.translation(), seedType.toString());
        return builder.create();
    }

    /**
     * Copy the settings from a legacy settings object.
     *
     * @param old The old legacy settings object.
     * @return The new settings
     */
    public static PredictSettings migrateFrom(com.solrirel.legacy.settings.PredictSettings old) {
        PredictSettings self = new PredictSettings();
        // Null input returns a default instance; for non-null input, only folds and repetitions
        // are copied after migrate, so predictionType stays EARLY and seedType stays FIXED.
        if (old == null) return self;

        migrate(self, old);
        self.setFolds(old.getFolds());
        self.setRepetitions(old.getRepetitions());
        return self;
    }
}
