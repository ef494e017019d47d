/*
 * Holds a stored numeric matrix: its name, its row and column headers, its numbers and its
 * per-cell rendering styles.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class StoredMatrix implements HumanReadableSettingsProvider {
	private int index;
	private String name;
	private String nameInNavigation;
	private String[] rowHeaderLabels;
	private String[] rowHeaderIds;
	private String[] columnHeaderLabels;
	private String[] columnHeaderIds;
	/**
	 * The row and column counts are boxed Integers and may be null, unlike the primitive index.
	 */
	private Integer columns;
	private Integer rows;
	/**
	 * Boxed Doubles, so any single entry may be null.
	 */
	private Double[] values;
	private StoredRenderingHint[] renderingStyles;
}
