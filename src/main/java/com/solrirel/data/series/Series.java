package com.solrirel.data.series;

import com.solrirel.activation.report.DataCell;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One column of a data file: its name (the indicator) and its cells, one per case.
 */
@Getter
@AllArgsConstructor
public final class Series {

	private final String name;
	private final List<DataCell> cells;
}
