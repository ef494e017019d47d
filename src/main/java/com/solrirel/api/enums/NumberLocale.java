package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import java.util.Locale;

/**
 * This enum identifies the locale used for decimal separation and big digit indicator specific to the
 * country of use.
 */
public enum NumberLocale implements HumanReadableSettingsProvider {

    /**
     * Each _NO_ZERO variant shares its base locale and differs only in hiding the leading zero.
     * The constant names must match the legacy enum because migrateFrom maps by name.
     */
    EN(Locale.ENGLISH, false, Messages.PreferencesDialog_US),
    EN_NO_ZERO(Locale.ENGLISH, true, Messages.PreferencesDialog_US_no_zero),
    DE(Locale.GERMAN, false, Messages.PreferencesDialog_europe),
    DE_NO_ZERO(Locale.GERMAN, true, Messages.PreferencesDialog_europe_no_zero);

    private final Locale locale;
    private final boolean hideZeroBeforeDecimalPoint;
    private ITranslationKey translationKey;

    NumberLocale(Locale locale, boolean hideZeroBeforeDecimalPoint, ITranslationKey translationKey) {
        this.locale = locale;
        this.hideZeroBeforeDecimalPoint = hideZeroBeforeDecimalPoint;
        this.translationKey = translationKey;
    }

    public Locale getLocale() {
        return locale;
    }

    public ITranslationKey getTranslationKey() {
        return translationKey;
    }

    public String getDescription() {
        return translationKey.translation();
    }

    /**
     * Whether the zero before the decimal point should be hidden or not, that is, whether <code>.123</code> is shown
     * instead of <code>0.123</code>. This doubles the number of supported locales showing German and English
     * <emp>with</emp> and <emp>without</emp> a single leading zero.
     *
     * @return <code>true</code> if the zero before the decimal point should be hidden.
     */
    public boolean isHideZeroBeforeDecimalPoint() {
        return hideZeroBeforeDecimalPoint;
    }

    /**
     * Gets the excel number formatting pattern to fit the number settings of the corresponding locales for the
     * specified number of decimal places.
     *
     * @param decimalPlaces The number of decimal places to be shown.
     * @return The excel number formatting pattern to fit the number settings of the corresponding locales for the
     * specified number of decimal places.
     */
    public String getExcelNumberFormat(int decimalPlaces) {
        StringBuffer buffer = new StringBuffer();

        // Only the leading-zero flag shapes this pattern; the locale is not consulted, so EN and
        // DE give the same string. With 3 places the result is "0.000", or ".000" for the _NO_ZERO
        // variants. Zero or negative places leave just "0." or ".".
        buffer.append(isHideZeroBeforeDecimalPoint() ? "." : "0."); //$NON-NLS-1$ //$NON-NLS-2$

        for (int k = 0; k < decimalPlaces; k++) {
            buffer.append("0"); //$NON-NLS-1$
        }

        return buffer.toString();
    }

    /**
     * Gets the spreadsheet number formatting pattern to fit the number settings of the corresponding locales
     * for the specified number of decimal places.
     *
     * @param decimalPlaces The number of decimal places to be shown.
     * @return The spreadsheet number formatting pattern to fit the number settings of the corresponding locales
     * for the specified number of decimal places.
     */
    public String getSpreadsheetNumberFormat(int decimalPlaces) {
        StringBuffer buffer = new StringBuffer("###"); //$NON-NLS-1$

        // With 2 places, EN and DE give "###,##0.00". The _NO_ZERO variants skip the comma and
        // give "#####0.00". Zero or negative places end the pattern in a bare ".".
        if (!isHideZeroBeforeDecimalPoint()) {
            buffer.append(","); //$NON-NLS-1$
        }

        buffer.append("##0."); //$NON-NLS-1$

        for (int k = 0; k < decimalPlaces; k++) {
            buffer.append("0"); //$NON-NLS-1$
        }

        return buffer.toString();
    }

    /**
     * Returns an instance of a number locale that is similar to the given legacy number locale
     *
     * @param locale The legacy locale to migrate. May be <code>null</code>
     * @return The migrated locale
     */
    public static NumberLocale migrateFrom(com.solrirel.legacy.settings.NumberLocale locale) {
        // Maps by constant name through valueOf, so the legacy and current names must match
        // exactly. A legacy name with no counterpart here throws IllegalArgumentException. A null
        // input returns null rather than a default locale.
        return locale != null ? valueOf(locale.name()) : null;
    }
}
