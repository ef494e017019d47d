package com.solrirel.model.actions;

import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;

/**
 * Command that removes a node from the root on apply and adds it back on revert.
 */
public class NodeInsertCommand extends Condition{
    private Root root;
    private Node node;

    public NodeInsertCommand(Root root, Node node) {
        super(true);
        this.root = root;
        this.node = node;
    }

    @Override
    protected void apply() {
        root.removeNode(node);
    }

    @Override
    protected void revert() {
        root.addNode(node);
    }

}
