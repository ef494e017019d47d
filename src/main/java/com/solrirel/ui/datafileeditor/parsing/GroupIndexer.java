package com.solrirel.ui.datafileeditor.parsing;

import com.solrirel.activation.report.DataCell;
import com.solrirel.api.enums.Logic;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.Term;
import com.solrirel.data.series.Series;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

/**
 * Finds the cases of a data group. A term names a column ({@link Term#getName()}) and compares its
 * cells with the left term (a value, or an interval's lower end) and, for interval operators, the
 * right term (the upper end, inclusive). Numbers compare as numbers, other text only for (not)
 * equal. A missing cell, or a column the data lacks, matches no term. The group's logic joins its
 * terms (AND: all, OR: any).
 */
public final class GroupIndexer {

	private GroupIndexer() {
	}

	/** The indices of the cases (rows) of the group, ascending. */
	public static IntStream matchingIndices(final List<Series> series, final GroupDefinition group) {
		final int rows = series.isEmpty() ? 0 : series.get(0).getCells().size();
		final List<IntPredicate> terms = group.getTerms().stream().map(term -> matcher(series, term)).toList();
		return IntStream.range(0, rows).filter(row -> group.getLogic() == Logic.OR
				? terms.stream().anyMatch(term -> term.test(row))
				: terms.stream().allMatch(term -> term.test(row)));
	}

	private static IntPredicate matcher(final List<Series> series, final Term term) {
		final Series column = series.stream().filter(s -> s.getName().equals(term.getName())).findFirst().orElse(null);
		if (column == null || term.getOperator() == null) {
			return row -> false;
		}
		final Double left = toNumber(term.getLeftTerm());
		final Double right = toNumber(term.getRightTerm());
		return row -> {
			final DataCell cell = column.getCells().get(row);
			if (!cell.isSet()) {
				return false;
			}
			final Double value = cell.getValue();
			switch (term.getOperator()) {
				case EQUALS:
					return value != null && left != null ? value.doubleValue() == left : cell.getText().equals(term.getLeftTerm());
				case NOT_EQUAL:
					return value != null && left != null ? value.doubleValue() != left : !cell.getText().equals(term.getLeftTerm());
				case GREATER_THAN:
					return value != null && left != null && value > left;
				case LOWER_THAN:
					return value != null && left != null && value < left;
				case BETWEEN:
					return value != null && left != null && right != null && value >= left && value <= right;
				case NOT_BETWEEN:
					return value != null && left != null && right != null && (value < left || value > right);
				default:
					return false;
			}
		};
	}

	/** A term's number; a decimal comma counts as a decimal point. Null for no number. */
	static Double toNumber(final String text) {
		if (text == null) {
			return null;
		}
		try {
			return Double.valueOf(text.trim().replace(',', '.'));
		} catch (final NumberFormatException e) {
			return null;
		}
	}
}
