/*
 * Model comparison settings holding only the file name of the model to compare against, plus the
 * inherited base fields.
 */
package com.solrirel.api.settings;

import static com.solrirel.common.i18n.Messages.ReportCommons_comparison_model;
import static com.solrirel.common.i18n.Messages.Report_model_comparison_algorithm;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ModelComparisonAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    private String comparisonModelFileName;


    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        // getHumanReadableSettings builds a single-line report table under the translated model
        // comparison title.
        SettingsToStringBuilder stringBuilder = new SettingsToStringBuilder(Report_model_comparison_algorithm.translation());
        // The file name is added as it stands, with no check for null.
        stringBuilder.addLine(ReportCommons_comparison_model.translation(), comparisonModelFileName);
        return stringBuilder.create();
    }
}
