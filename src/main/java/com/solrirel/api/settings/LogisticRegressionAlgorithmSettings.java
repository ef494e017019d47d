/*
 * Logistic regression settings with Lombok accessors and equality that includes the base class
 * fields. Defaults are a 0.05 significance level, a two-tailed test, the TEN_HIGH_MINUS_5 stop
 * criterion and 1000 iterations. getHumanReadableSettings turns them into a translated report
 * table.
 */
package com.solrirel.api.settings;

import static com.solrirel.api.enums.StopCriterium.TEN_HIGH_MINUS_5;
import static com.solrirel.api.enums.TestTypeEnum.TWO_TAILED;
import static com.solrirel.common.i18n.Messages.Algorithms_logistic_regression;
import static com.solrirel.common.i18n.Messages.Report_maximum_iterations;
import static com.solrirel.common.i18n.Messages.Report_significance_level;
import static com.solrirel.common.i18n.Messages.Report_stop_criterion;
import static com.solrirel.common.i18n.Messages.Report_test_type;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class LogisticRegressionAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

    private double significanceLevel;
    private TestTypeEnum testType;
    private StopCriterium stopCriterium;
    private int maxIterations;

    {
        // The initializer runs for each new instance, so an object built without setters already
        // carries these values.
        significanceLevel = 0.05;
        testType = TWO_TAILED;
        stopCriterium = TEN_HIGH_MINUS_5;
        maxIterations = 1000;
    }

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
        // The table is titled with the translated algorithm name.
        SettingsToStringBuilder stringBuilder = new SettingsToStringBuilder(Algorithms_logistic_regression.translation());
        stringBuilder.addLine(Report_significance_level.translation(), significanceLevel);
        stringBuilder.addLine(Report_test_type.translation(), testType);
        // The report order is significance level, test type, maximum iterations, then stop
        // criterion, which differs from the field order.
        stringBuilder.addLine(Report_maximum_iterations.translation(), maxIterations);
        stringBuilder.addLine(Report_stop_criterion.translation(), stopCriterium);
        return stringBuilder.create();
    }
}
