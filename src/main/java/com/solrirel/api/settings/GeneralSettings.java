/*
 * General project settings holding the current model name and a multigroup flag. The report it
 * builds is only a titled table with no rows. Migration copies just the model name.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GeneralSettings extends AbstractSettings implements HumanReadableSettingsProvider {
    /**
     * Constant key string for these settings.
     */
    public static final String KEY = "general.settings";

    private String currentModelName;

    /**
     * Marked transient, so Java serialization skips it and it reads back as false.
     */
    private transient boolean multigroupCalculationPossible;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        return new SettingsToStringBuilder(Messages.Report_general_settings.translation()).create();
    }

    /**
     * @param old The legacy settings that should be migrated, may be null
     * @return Returns the migrated settings
     */
    public static GeneralSettings migrateFrom(com.solrirel.legacy.settings.GeneralSettings old) {
        GeneralSettings ret = new GeneralSettings();
        if(old == null) return ret;
        // Only the model name is carried over, and multigroupCalculationPossible stays false.
        ret.setCurrentModelName(old.getCurrentModelName());
        return ret;
    }
}
