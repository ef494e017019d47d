/*
 * Offers two ways to pick the predecessors of a target construct, all of them or only the direct
 * ones. Each choice maps to a translation key, and both getDescription and toString return its
 * translated text.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

/**
 * Options for selecting variables in the dialog
 *
 */
public enum Depth implements HumanReadableSettingsProvider {
    ALLEXOGENOUS_LV, DIRECT_EXOGENOUS_LVS;

    /**
     * Gives the same text as toString.
     */
    public String getDescription() {
        return getLabel().translation();
    }

    /**
     * Both constants have a case, so the null default is reached by neither.
     */
    public ITranslationKey getLabel() {
        switch (this) {
        case ALLEXOGENOUS_LV:
            return Messages.AlgorithmDialog_all_predecessors_of_the_selected_target_construct;
        case DIRECT_EXOGENOUS_LVS:
            return Messages.AlgorithmDialog_direct_predecessors_of_the_selected_target_construct;
        default:
            return null;
        }
    }

    @Override
    public String toString() {
        return getLabel().translation();
    }
}
