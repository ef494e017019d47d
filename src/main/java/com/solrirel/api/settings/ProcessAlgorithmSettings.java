/*
 * Stores two options of the simple path analysis, whether control variables are considered and
 * which data metric is used, and lists them as translated report rows.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ProcessDataMetricEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the "Process" algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ProcessAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    private boolean considerControlVariables = true;
    private ProcessDataMetricEnum dataMetric = ProcessDataMetricEnum.UNSTANDARDIZED;

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_simple_path_analysis.translation());
        // The data metric row comes before the control-variable row; there is no migrateFrom here,
        // so instances start from the defaults of true and UNSTANDARDIZED.
        builder.addLine(Messages.Report_data_metric.translation(), dataMetric);
        builder.addLine(Messages.Report_consider_control_variables.translation(), considerControlVariables);
        return builder.create();
    }
}
