package com.solrirel.common;

import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.app.AppContext;
import com.solrirel.files.format.number.DecimalFormatter;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class NumberFormatter {
	private static DecimalFormatter formatter, fixedFormatter = null;
	private static NumberFormat numberFormat;
	private static DecimalFormatter defaultFormatter = new DecimalFormatter(Locale.ENGLISH, 12, true);
	private static NumberFormat englishParser = NumberFormat.getInstance(Locale.ENGLISH);

	private NumberFormatter() {
	}

	public static String format(Double d) {
		if (d == null) {
			return "";
		} else {
			ensureInitialized();
			return formatter.format(d);
		}
	}

	public static String formatFixed(Double d) {
		if (d == null) {
			return "";
		} else {
			ensureInitialized();
			return fixedFormatter.format(d);
		}
	}

	private static void ensureInitialized() {
		if (formatter == null || fixedFormatter == null || numberFormat == null) {
			SolriRelPreferences prefs = AppContext.getInstance().getPreferences();
			NumberLocale locale = prefs.getNumberLocale();
			formatter = new DecimalFormatter(locale.getLocale(), prefs.getFractionDigits(),
					locale.isHideZeroBeforeDecimalPoint());
			fixedFormatter = new DecimalFormatter(locale.getLocale(), 12, locale.isHideZeroBeforeDecimalPoint());
			numberFormat = NumberFormat.getInstance(locale.getLocale());
		}
	}

	public static void reset() {
		formatter = null;
		fixedFormatter = null;
		numberFormat = null;
	}

	public static String formatString(String input) {

		if (input == null) {
			return null;
		}
		Double d = parseOrDefault(input, (Double) null);
		if (d == null) {
			return input;
		} else {
			return isWhole(d) ? "" + BigDecimal.valueOf(d).toBigInteger() : defaultFormatter.format(d);
		}
	}

	/**
	 * Converts the string to a double value using the English number format and
	 * returns null if the string does not represent a double value. If the string
	 * contains ',' but no '.', each ',' is read as a decimal point.
	 * 
	 * @param input
	 * @return
	 */
	public static Double parseStrict(String input) {
		if (StringUtils.isBlank(input)) {
			return null;
		} else if (input.contains(",") && (input.contains(".") == false)) {
			input = input.replaceAll("[,]", ".");
		}
		try {
			ParsePosition oParsePosition = new ParsePosition(0);
			Number oNumber = englishParser.parse(input, oParsePosition);
			return ((oParsePosition.getIndex() != input.length()) || (oParsePosition.getErrorIndex() != -1)) ? null
					: oNumber.doubleValue();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Parses a string to a numeric value, using the locale that is specified in
	 * the user preferences. If the string is blank, defaultValue is returned; if
	 * it is not fully parsed, null is returned.
	 * 
	 * @param input
	 * @param defaultValue
	 * @return
	 */
	public static Double parseOrDefault(String input, Double defaultValue) {
		if (StringUtils.isBlank(input)) {
			return defaultValue;
		}
		ensureInitialized();
		try {
			ParsePosition oParsePosition = new ParsePosition(0);
			Number oNumber = numberFormat.parse(input, oParsePosition);
			return ((oParsePosition.getIndex() != input.length()) || (oParsePosition.getErrorIndex() != -1)) ? null
					: oNumber.doubleValue();
		} catch (Throwable e) {
			try {
				Double d = Double.parseDouble(input);
				return d;

			} catch (Throwable f) {
				return defaultValue;
			}
		}
	}

	public static boolean isWhole(Double d) {
		if (d == null) {
			return false;
		} else {
			return BigDecimal.valueOf(d).stripTrailingZeros().scale() == 0;
		}
	}
}
