package com.solrirel.ui.components.activation;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

import javafx.beans.value.ObservableDoubleValue;
import javafx.util.StringConverter;

/**
 * Shows a number with at most the given number of decimals and reads typed text back into the
 * range [min, max]; a positive upper limit lowers the maximum further. Text that is no number
 * gives the field's current value, so the field keeps it (and shows it again once the text is
 * committed). The bounds are read at each conversion, so they may change while the field is shown.
 */
public class BoundedNumberFormatter extends StringConverter<Number> {

	private final DecimalFormat format;
	private final ObservableDoubleValue min;
	private final ObservableDoubleValue max;
	private final ObservableDoubleValue upperLimit;
	private final ObservableDoubleValue current;

	public BoundedNumberFormatter(int digits, ObservableDoubleValue min, ObservableDoubleValue max, ObservableDoubleValue upperLimit,
			ObservableDoubleValue current) {
		this.format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		this.format.setMaximumFractionDigits(digits);
		this.min = min;
		this.max = max;
		this.upperLimit = upperLimit;
		this.current = current;
	}

	@Override
	public String toString(Number value) {
		return value == null ? "" : format.format(value.doubleValue());
	}

	/** Text that is not a number gives the field's current value. */
	@Override
	public Number fromString(String text) {
		String trimmed = text == null ? "" : text.trim();
		ParsePosition position = new ParsePosition(0);
		Number parsed = format.parse(trimmed, position);
		if (parsed == null || position.getIndex() != trimmed.length()) {
			return current.get();
		}
		double upper = upperLimit.get() > 0 ? Math.min(max.get(), upperLimit.get()) : max.get();
		return Math.max(min.get(), Math.min(upper, parsed.doubleValue()));
	}
}
