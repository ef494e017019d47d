package com.solrirel.ui.components.activation;

import javafx.scene.AccessibleAttribute;
import javafx.scene.Node;
import javafx.scene.control.Spinner;

public class LabeledSpinner<T> extends Spinner<T> {

    private Node labelNode;

    public void setLabelNode(Node labelNode) {
        this.labelNode = labelNode;
        notifyAccessibleAttributeChanged(AccessibleAttribute.LABELED_BY);
    }

    @Override
    public Object queryAccessibleAttribute(AccessibleAttribute attribute, Object... parameters) {
        if (attribute == AccessibleAttribute.LABELED_BY) {
            return this.labelNode;
        } else if (attribute == AccessibleAttribute.HELP) {
            return "";
        } else {
            return super.queryAccessibleAttribute(attribute, parameters);
        }
    }


}
