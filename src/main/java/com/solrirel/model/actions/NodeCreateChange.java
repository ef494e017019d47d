package com.solrirel.model.actions;

import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

/**
 * Adds a new node to the model; revert takes it out again.
 */
public class NodeCreateChange extends Condition {

	private final Root root;
	private final Node node;

	public NodeCreateChange(Root root, Node node) {
		this.root = root;
		this.node = node;
	}

	@Override
	protected void apply() {
		root.addNode(node);
	}

	@Override
	protected void revert() {
		root.removeNode(node);
	}
}
