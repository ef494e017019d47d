/*
 * Holds the analysis data settings: the missing value algorithm, the set of selected virtual
 * groups, a skip flag for the complete dataset, a model name and a weighting vector. migrateFrom
 * builds these from legacy settings; a null legacy object yields the defaults, with algorithm NONE
 * and an empty group set.
 */
package com.solrirel.api.settings;

import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MissingValueAlgorithmEnum;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DataSettings extends AbstractSettings implements HumanReadableSettingsProvider {

    private MissingValueAlgorithmEnum algorithm = MissingValueAlgorithmEnum.NONE;

    private Set<VirtualGroup> selectedGroups = new HashSet<>();

    private boolean skipCompleteDataset;

    private String modelName;

    private String weightingVector;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        // Always throws, so no summary matrix is available for these settings.
        throw new UnsupportedLicenseOperation();
    }

    public static DataSettings migrateFrom(final com.solrirel.legacy.settings.DataSettings legacySettings) {
        final DataSettings newSettings = new DataSettings();
        if (legacySettings == null) {
            // A null legacy object returns defaults instead of failing.
            return newSettings;
        }
        newSettings.setAlgorithm(MigrationHelper.migrateEnum(MissingValueAlgorithmEnum.class, legacySettings.getAlgorithm()));
        // A null legacy group set keeps the empty HashSet default, so selectedGroups is not set to
        // null here; Collectors.toSet merges groups that migrate to equal values.
        if (legacySettings.getSelectedGroups() != null) {
            newSettings.setSelectedGroups(legacySettings.getSelectedGroups().stream()
                    .map(VirtualGroup::migrateFrom)
                    .collect(Collectors.toSet()));
        }
        newSettings.setSkipCompleteDataset(legacySettings.isSkipCompleteDataset());
        newSettings.setModelName(legacySettings.getModelName());
        newSettings.setWeightingVector(legacySettings.getWeightingVector());
        return newSettings;
    }
}
