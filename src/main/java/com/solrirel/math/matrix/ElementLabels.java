package com.solrirel.math.matrix;

/**
 * Turns a header object into the text shown for it; a missing (null) header stays null, so a copy
 * of a matrix without headers has none either.
 */
public final class ElementLabels {

	private ElementLabels() {
	}

	public static String toLabel(Object header) {
		return header == null ? null : header.toString();
	}
}
