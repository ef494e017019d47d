/*
 * Holds the virtual groups to compare and a strict flag for CBSEM measurement invariance. Both are
 * listed under a translated title, whatever plugin is given.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for CBSEM measurement invariance algorithms
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CbsemMeasurementInvarianceAlgorithmSettings extends AbstractAlgorithmSettings
implements HumanReadableSettingsProvider {
    /**
     * Starting as an empty HashSet keeps the report from receiving null unless a setter assigns
     * it. Duplicates, judged by VirtualGroup equality, collapse into one entry, and the iteration
     * order is unspecified.
     */
    private Set<VirtualGroup> groups = new HashSet<>();
    private boolean strict = true;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_cbsem_measurement_invariance.translation());

        // The whole set is passed as a single value, so how the groups are rendered depends on the
        // builder.
        builder.addLine(Messages.Report_groups.translation(), groups);
        builder.addLine(Messages.Report_strict.translation(), strict);

        return builder.create();
    }
}
