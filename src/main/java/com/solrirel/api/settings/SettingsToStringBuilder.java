package com.solrirel.api.settings;

import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.HeaderGridMatrix;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds the table a settings class shows in a report: one row per setting, the setting's label as
 * row header and its value(s) in the value column(s). The title becomes the table's name. Rows keep
 * the order of the addLine calls.
 */
public class SettingsToStringBuilder {

	private final String title;
	private final List<String> labels = new ArrayList<>();
	private final List<Object[]> values = new ArrayList<>();
	private List<String> columnHeaders;

	public SettingsToStringBuilder(String title) {
		this.title = title;
	}

	/**
	 * Names the value columns, one per value of each line (for example one column per compared
	 * model). Without it the table has one value column, headed Report_settings.
	 */
	public void setColumnHeaders(List<String> columnHeaders) {
		this.columnHeaders = new ArrayList<>(columnHeaders);
	}

	/**
	 * Adds a row. Values are shown as text: null as "-", booleans as yes or no, collections as their
	 * elements joined with ", ", anything else by its toString.
	 */
	public SettingsToStringBuilder addLine(String label, Object... lineValues) {
		labels.add(label);
		values.add(lineValues == null ? new Object[] { null } : lineValues);
		return this;
	}

	public HeaderMatrix<String, String, String> create() {
		List<String> headers = columnHeaders != null ? columnHeaders
				: List.of(String.valueOf(Messages.Report_settings.translation()));
		int rows = labels.size();
		String[] data = new String[rows * headers.size()];
		for (int row = 0; row < rows; row++) {
			Object[] line = values.get(row);
			for (int col = 0; col < headers.size(); col++) {
				data[row * headers.size() + col] = col < line.length ? format(line[col]) : "";
			}
		}
		HeaderGridMatrix<String, String> matrix = new HeaderGridMatrix<>(new ArrayList<>(labels), headers, data);
		matrix.setName(title);
		@SuppressWarnings("unchecked")
		HeaderMatrix<String, String, String> result = matrix;
		return result;
	}

	static String format(Object value) {
		if (value == null) {
			return "-";
		}
		if (value instanceof Boolean) {
			return ((Boolean) value ? Messages.common_yes : Messages.common_no).translation();
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(SettingsToStringBuilder::format)
					.collect(Collectors.joining(", "));
		}
		return value.toString();
	}
}
