package com.solrirel.math.matrix;

import com.solrirel.math.utils.ListChecks;

import java.util.List;
import java.util.Objects;

/**
 * Writes a matrix as tab-separated text: a header line (when there are column headers), then one
 * line per row, led by its header (when there are row headers).
 */
final class MatrixFormatter {

	private MatrixFormatter() {
	}

	static String format(Matrix<?, ?> matrix, boolean withHeaders, String leftCorner, List<?> rowHeaders, List<?> columnHeaders) {
		boolean rowLabels = withHeaders && ListChecks.hasItems(rowHeaders);
		StringBuilder text = new StringBuilder();
		if (withHeaders && ListChecks.hasItems(columnHeaders)) {
			if (rowLabels) text.append(leftCorner).append('\t');
			columnHeaders.forEach(h -> text.append(Objects.toString(h, "")).append('\t'));
			text.setCharAt(text.length() - 1, '\n');
		}
		for (int i = 0; i < matrix.rows(); i++) {
			if (rowLabels) text.append(Objects.toString(rowHeaders.get(i), "")).append('\t');
			for (int j = 0; j < matrix.columns(); j++) {
				text.append(matrix.get(i, j)).append(j + 1 < matrix.columns() ? "\t" : "");
			}
			text.append('\n');
		}
		return text.toString();
	}
}
