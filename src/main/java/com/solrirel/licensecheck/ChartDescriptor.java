package com.solrirel.licensecheck;

/**
 * An item shown in a report section; a table item tells whether its rows may be sorted and
 * filtered.
 */
public interface ChartDescriptor {

	default boolean isSortable() {
		return true;
	}

	default boolean isFilterable() {
		return true;
	}
}
