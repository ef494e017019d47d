package com.solrirel.math.matrix;

/**
 * Turns a header object into the text shown for it.
 */
public final class ElementLabels {

	private ElementLabels() {
	}

	public static String toLabel(Object header) {
		return header == null ? "" : header.toString();
	}
}
