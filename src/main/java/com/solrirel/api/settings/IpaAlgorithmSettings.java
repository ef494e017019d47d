/*
 * Settings for importance-performance map analysis: a target construct and a result depth that
 * defaults to all exogenous latent variables. getHumanReadableSettings renders both as a
 * translated two-line report table under the IPA title. migrateFrom turns legacy settings into
 * this type.
 */
package com.solrirel.api.settings;

import static com.solrirel.common.i18n.Messages.Report_importance_performance_map_analysis;
import static com.solrirel.common.i18n.Messages.Report_latent_variable;
import static com.solrirel.common.i18n.Messages.Report_results;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.Depth;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class IpaAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    private String construct;
    private Depth depth;

    {
        // The instance initializer sets the default before any setter runs, so new and migrated
        // objects start from the same depth.
        depth = Depth.ALLEXOGENOUS_LV;
    }

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        SettingsToStringBuilder stringBuilder = new SettingsToStringBuilder(Report_importance_performance_map_analysis.translation());
        stringBuilder.addLine(Report_latent_variable.translation(), construct);
        // Depth is printed through toString.
        stringBuilder.addLine(Report_results.translation(), depth.toString());
        return stringBuilder.create();
    }

    /**
     * A null legacy object yields a default instance instead of null. Shared base fields are
     * copied by AbstractAlgorithmSettings.migrate before the construct and depth.
     */
    public static IpaAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.IpaAlgorithmSettings settings) {
        IpaAlgorithmSettings result = new IpaAlgorithmSettings();
        if (settings == null) return result;
        AbstractAlgorithmSettings.migrate(result, settings);
        result.setConstruct(settings.getConstruct());
        // migrateEnum returns null when the legacy depth is null or has no constant of the same
        // name. In that case the default depth is kept.
        Depth migratedDepth = MigrationHelper.migrateEnum(Depth.class, settings.getDepth());
        if (migratedDepth != null) result.setDepth(migratedDepth);
        return result;
    }
}
