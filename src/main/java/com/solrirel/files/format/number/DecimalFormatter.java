package com.solrirel.files.format.number;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers with the decimal separator of a locale and at most the given number of fraction
 * digits (trailing zeros are dropped, no grouping). NumberFormatter keeps one per number setting.
 */
public class DecimalFormatter {

	private final DecimalFormat format;
	private final boolean hideZeroBeforeDecimalPoint;

	/**
	 * @param locale                     the locale whose decimal separator is used
	 * @param fractionDigits             the largest number of digits after the decimal point
	 * @param hideZeroBeforeDecimalPoint <code>true</code> to write <code>.5</code> instead of
	 *                                   <code>0.5</code>
	 */
	public DecimalFormatter(Locale locale, int fractionDigits, boolean hideZeroBeforeDecimalPoint) {
		this.format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(locale));
		this.format.setMaximumFractionDigits(Math.max(0, fractionDigits));
		this.format.setGroupingUsed(false);
		this.hideZeroBeforeDecimalPoint = hideZeroBeforeDecimalPoint;
	}

	public String format(double value) {
		String text = format.format(value);
		// Only a lone zero before the separator is dropped: 0.5 becomes .5 and -0.5 becomes -.5.
		if (hideZeroBeforeDecimalPoint) {
			char separator = format.getDecimalFormatSymbols().getDecimalSeparator();
			if (text.startsWith("0" + separator)) {
				return text.substring(1);
			}
			if (text.startsWith("-0" + separator)) {
				return "-" + text.substring(2);
			}
		}
		return text;
	}
}
