/*
 * Holds the number of steps used for the NCA bottleneck tables, 10 by default, and reports it as
 * one translated line under the NCA title. Lombok supplies accessors and equality that includes
 * inherited state.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class NcaAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    private int numberOfSteps = 10;

    public NcaAlgorithmSettings() {

    }

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        var builder = new SettingsToStringBuilder(Messages.Algorithms_necessary_condition_analysis_nca.translation());
        builder.addLine(Messages.AlgorithmDialog_number_of_steps_for_bottleneck_tables.translation(), getNumberOfSteps());
        return builder.create();
    }
}
