/*
 * Lists three bootstrap confidence interval methods and maps each to a translation key, whose
 * translated text toString returns so the constant displays as its localized label.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

/**
 * Confidence interval options for bootstrapping
 *
 */
public enum ConfidenceIntervalMethodEnum implements HumanReadableSettingsProvider {
    PERCENTILE_BC, STUDENT_T, PERCENTILE_BCA;

    /**
     * Each of the three constants has its own case, so the null default is reached by none of
     * them.
     */
    public ITranslationKey getLabel() {
        switch (this) {
        case PERCENTILE_BC:
            return Messages.AlgorithmDialog_percentile_bootstrap;
        case STUDENT_T:
            return Messages.AlgorithmDialog_studentized_bootstrap;
        case PERCENTILE_BCA:
            return Messages.AlgorithmDialog_bias_corrected_and_accelerated_bca_bootstrap;
        default:
            return null;
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }
}
