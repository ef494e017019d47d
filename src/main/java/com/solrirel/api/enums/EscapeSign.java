/*
 * Lists the quote characters a data file may use to escape values, each paired with the
 * translation key for its label, and converts the legacy settings enum into this one.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum EscapeSign implements HumanReadableSettingsProvider {
    SINGLE_QUOTE("'", Messages.DataFileEditor_single_quotes),
    DOUBLE_QUOTE("\"", Messages.DataFileEditor_double_quotes),
    NONE("", Messages.DataFileEditor_none);

    private final String escapeSign;

    private final ITranslationKey translationKey;

    EscapeSign(String escapeSign, ITranslationKey translationKey) {
        this.escapeSign = escapeSign;
        this.translationKey = translationKey;
    }

    public String getEscapeSign() {
        return escapeSign;
    }

    public ITranslationKey getTranslationKey() {
        return translationKey;
    }

    /**
     * Finds the constant with the same name as the legacy value; a null input returns null, and a
     * name without a match here makes valueOf throw IllegalArgumentException.
     */
    public static EscapeSign migrateFrom(com.solrirel.legacy.settings.EscapeSign internalEscapeSign) {
        if (null != internalEscapeSign) {
            return EscapeSign.valueOf(internalEscapeSign.name());
        }
        return null;
    }
}
