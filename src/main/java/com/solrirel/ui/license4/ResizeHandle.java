/*
 * A small fixed-size control pinned to one corner of a ParentNode, kept there by recomputing its
 * position whenever the owner's layout position or size changes; its look comes from
 * ResizeHandleSkin.
 */
package com.solrirel.ui.license4;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Control;
import javafx.scene.control.Skin;

public class ResizeHandle extends Control implements Resizable {
	public static enum Corner {
		NORTH_WEST, NORTH_EAST, SOUTH_WEST, SOUTH_EAST
	};

	private static double HANDLE_SIZE = 9.0;

	/**
	 * Parent scaling node
	 */
	private ParentNode owner;

	/**
	 * Corner in which handle is displayed
	 */
	private Corner corner;

	public ResizeHandle(ParentNode owner, Corner corner) {
		super();

		this.owner = owner;
		this.corner = corner;

		// Unmanaged, so parent layout passes neither size nor move it; its position comes only
		// from relocateToCorner.
		setManaged(false);
		setPickOnBounds(true);
		setFocusTraversable(false);

		observe(owner.layoutXProperty(), this::relocateToCorner);
		observe(owner.layoutXProperty(), this::relocateToCorner);
		observe(owner.layoutYProperty(), this::relocateToCorner);
		observe(owner.widthProperty(), this::relocateToCorner);
		observe(owner.heightProperty(), this::relocateToCorner);

		resize(HANDLE_SIZE, HANDLE_SIZE);
		relocateToCorner();
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new ResizeHandleSkin(this);
	}

	public Corner getCorner() {
		return corner;
	}

	public ParentNode getOwner() {
		return owner;
	}

	private void relocateToCorner() {
		// With a size of 9 the offset is 4, so a north-west handle sits at (-6, -6) and a
		// south-east one at (width - 3, height - 3), relative to the owner's top-left corner at
		// 0,0.
		double offset = (HANDLE_SIZE - 1) / 2.0;
		switch (corner) {
		case NORTH_WEST:
			relocate(-offset - 2, -offset - 2);
			break;
		case NORTH_EAST:
			relocate(owner.getWidth() - offset + 1, -offset - 2);
			break;
		case SOUTH_WEST:
			relocate(-offset - 2, owner.getHeight() - offset + 1);
			break;
		case SOUTH_EAST:
			relocate(owner.getWidth() - offset + 1, owner.getHeight() - offset + 1);
			break;
		}
	}

	private List<Object> listeners = new ArrayList<>();

	@Override
	public void addChild(Object o) {
		listeners.add(o);
		
	}


}
