package com.solrirel.model.graphic;

import lombok.Value;

/**
 * Position and size of a node; immutable, so a change sets a new instance.
 */
@Value
public class Bounds2 {
	double x;
	double y;
	double width;
	double height;

	public Bounds2 withPosition(double x, double y) {
		return new Bounds2(x, y, width, height);
	}

	public Bounds2 withOrigin(double x, double y) {
		return withPosition(x, y);
	}
}
