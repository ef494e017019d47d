package com.solrirel.ui.dialogs2;

import atlantafx.base.theme.Styles;

/**
 * Style classes the factories put on their controls.
 */
public enum StyleClass {
	BOLD(Styles.TEXT_BOLD),
	ACCENT(Styles.ACCENT),
	TEXT_INFO(Styles.TEXT_MUTED),
	DANGER(Styles.DANGER);

	private final String cssClass;

	StyleClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String cssClass() {
		return cssClass;
	}
}
