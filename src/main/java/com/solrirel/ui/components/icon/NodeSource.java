package com.solrirel.ui.components.icon;

import javafx.scene.Node;

/**
 * Builds the node of an icon that wraps another one (badge, background, binding).
 */
interface NodeSource {
	Node createNode();
}
