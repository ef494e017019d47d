package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

/**
 * The different separation signs which can be used to separate values.
 */
@Deprecated
public enum SeparatorSign implements LegacyElement {
	
	/**
	 * Only these four separators exist; no custom character is representable.
	 */
	COMMA,
	SEMICOLON,
	TABULATOR,
	SPACE;
	
}
