package com.solrirel.ui.dialogs.license;

import javafx.scene.Node;

/**
 * A page the {@link LicenseDialog} shows in place of the licence state until the page closes.
 */
interface DialogContent {

	/** How a page looks: NEUTRAL pages have a plain heading (no accent). */
	enum STYLE {
		NEUTRAL
	}

	/** The page: heading, content and its row of buttons. */
	Node getContent();
}
