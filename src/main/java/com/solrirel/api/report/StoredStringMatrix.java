/*
 * Mutable string table with header labels and ids for each axis, counts and rendering hints;
 * Lombok generates accessors and equality.
 */
package com.solrirel.api.report;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class StoredStringMatrix implements HumanReadableSettingsProvider {
	private int index;

	private String name;
	private String nameInNavigation;
	
	private String[] rowHeaderLabels;
	private String[] rowHeaderIds;

	private String[] columnHeaderLabels;
	private String[] columnHeaderIds;

	/**
	 * Boxed and nullable; nothing here checks them against array lengths.
	 */
	private Integer columns;
	private Integer rows;

	private String[] values;

	private StoredRenderingHint[] renderingStyles;
}
