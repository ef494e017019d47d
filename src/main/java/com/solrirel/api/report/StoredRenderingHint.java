/*
 * Attaches a style string to one matrix cell, given by its row and column index.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

@Data
public class StoredRenderingHint implements HumanReadableSettingsProvider {
	private int rowIndex;
	private int columnIndex;
	private String style;
}
