package com.solrirel.licensecheck;

import com.solrirel.common.i18n.ITranslationKey;

/**
 * An item shown in a report section; a table item tells whether its rows may be sorted and
 * filtered.
 */
public interface ChartDescriptor {

	/** The title of the item in the report; null: the item has none of its own. */
	default ITranslationKey getReportTitle() {
		return null;
	}

	/** Whether the item is part of the report's stored and shown content. */
	default boolean isReportable() {
		return true;
	}

	default boolean isSortable() {
		return true;
	}

	default boolean isFilterable() {
		return true;
	}
}
