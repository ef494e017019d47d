package com.solrirel.ui.license4;

import com.solrirel.model.graphic.GraphicModel;

import javafx.scene.Node;

public interface UiElement {
    /**
     * Casts this element to JavaFX Node.
     * Throws error if not of the correct type.
     */
    default Node asNode() {
        if (this instanceof Node) {
            return (Node) this;
        } else {
            throw new IllegalArgumentException("All IUis need to be JavaFX Nodes.");
        }
    }

    default Node getNode() { return asNode(); }

    /**
     * The depth of this UI element.
     */
    default int getDepth() {
        return 0;
    }

    /**
     * Accessor to the model of this element, wherever applicable.
     */
    default GraphicModel getModel() {
        return null;
    }

    /**
     * Gets the UI element of this canvas element.
     */
    default UiElement getElement() {
        return this;
    }

    /**
     * Whether the element is selectable.
     */
    default boolean isSelectable() {
        return getModel() != null &&
                getModel().getModelType() != null &&
                getModel().getModelType().isSelectable();
    }

    /**
     * Whether the element is selectable and not a connection.
     */
    default boolean isSelectableNonConnection() {
        GraphicModel model = getModel();
        return model != null &&
                model.getModelType() != null &&
                model.getModelType().isSelectable() &&
                !model.getModelType().isConnectionType(); // Connections not individually selectable
    }

    /**
     * Sets the context of this UI element.
     */
    default void setEditorContext(EditorContext editorContext) {
    }

    /**
     * Indicate whether this element should be rendered as "selected"
     */
    default void setHighlighted(boolean isHighlighted) {

    }
}
