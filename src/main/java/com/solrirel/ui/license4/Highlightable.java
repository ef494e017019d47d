package com.solrirel.ui.license4;

import com.solrirel.model.graphic.GraphicModel;

/**
 * A canvas element drawn for one model element of type T: it can be highlighted (selected) and
 * sized.
 */
public interface Highlightable<T extends GraphicModel> extends UiElement {

	@Override
	void setHighlighted(boolean highlighted);

	void setSize(double width, double height);

	/** Whether a double click opens the in-place rename. */
	boolean isEditable();

	GraphicModel getGraphicModel();

	@Override
	default GraphicModel getModel() {
		return getGraphicModel();
	}
}
