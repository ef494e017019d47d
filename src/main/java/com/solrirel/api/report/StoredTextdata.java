/*
 * Mutable named list of texts with an index and navigation label; Lombok generates accessors,
 * toString, equals and hashCode.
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
public class StoredTextdata implements HumanReadableSettingsProvider {
	private int index;
	private String name;
	private String nameInNavigation;
	private String[] texts;
}
