/*
 * Holds multiple regression settings with their defaults, builds them from the legacy settings
 * class through migrateFrom, and renders them as a translated four-line report through
 * SettingsToStringBuilder. Lombok generates the accessors, and equals and hashCode also cover
 * inherited state.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.StandardErrorTypeEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class MultipleRegressionAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
    private double significanceLevel = 0.05;
    private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
    /**
     * Standard error type and the copula flag below are never read from the legacy settings, so
     * migrated objects keep these defaults.
     */
    private StandardErrorTypeEnum standardErrorType = StandardErrorTypeEnum.NORMAL;
    private boolean varyCopulaByBinaryCategories = true;

    public MultipleRegressionAlgorithmSettings() {
    }

    /**
     * A null legacy object gives a fresh instance with every default in place rather than an
     * exception.
     */
    public static MultipleRegressionAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.MultipleRegressionAlgorithmSettings mra) {
        MultipleRegressionAlgorithmSettings result = new MultipleRegressionAlgorithmSettings();
        if (mra == null) {
            return result;
        }

        // Inherited state is migrated first; after that only the significance level and the test
        // type are copied over.
        migrate(result, mra);
        result.setSignificanceLevel(mra.getSignificanceLevel());
        result.setTestType(MigrationHelper.migrateEnum(TestTypeEnum.class, mra.getTestType()));

        return result;
    }

    @Override
    public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin algorithmPlugin) {
        var builder = new SettingsToStringBuilder(Messages.Algorithms_multiple_regression.translation());

        builder.addLine(Messages.Report_significance_level.translation(), getSignificanceLevel());
        builder.addLine(Messages.Report_test_type.translation(), getTestType());

        builder.addLine(Messages.MultipleRegressionAlgorithm_standard_error_type.translation(), getStandardErrorType());

        // Shown as a translated yes or no rather than as a raw boolean.
        builder.addLine(Messages.PlsAlgorithm_vary_copula_ff.translation(),
            isVaryCopulaByBinaryCategories() ? Messages.common_yes.translation() : Messages.common_no.translation());

        return builder.create();
    }
}
