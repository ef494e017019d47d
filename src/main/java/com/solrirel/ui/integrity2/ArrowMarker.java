/*
 * Builds the SVG marker definition for one arrowhead style at one end of a line, in a given color,
 * and appends it to a buffer. The id it gives the marker comes from the static markerId, so edge
 * markup can reference it. Equality covers color, decoration and end.
 */
package com.solrirel.ui.integrity2;

import com.solrirel.api.enums.Decoration;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

@AllArgsConstructor
@EqualsAndHashCode
class ArrowMarker {
	private String color;
	private Decoration decoration;
	private boolean source;

	public void writeTo(StringBuffer svgString) {

		double refXY = 12, offsetX, offsetY;

		String path, fill;
		// Each style has a 12-unit path and a reference point. Target ends set refX at the path's
		// right edge (7 for the open arrow) so the tip meets the line end. Source ends use refX 0,
		// with mirrored paths for both arrow styles.
		switch (decoration) {
		case ARROW:
			offsetX = source ? 0 : 7;
			offsetY = 6;
			path = source ? "M8,0 L0,6 L8,12" : "M0,0 L8,6 L0,12";
			fill = "none";
			break;
		case FILLED_ARROW:
			offsetX = source ? 0 : 9;
			offsetY = 5.5;
			path = source ? "M12,0 L0,6 L12,12" : "M0,0 L0,12 L12,6 z";
			fill = color;
			break;
		case DIAMOND:
			offsetX = source ? 0 : 12;
			offsetY = 6;
			path = "M6,0 L12,6 L6,12 L0,6 Z";
			fill = color;
			break;
		case SQUARE:
			offsetX = source ? 0 : 12;
			offsetY = 6;
			path = "M0,0 L12,0 L12,12 L0,12 Z";
			fill = color;
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + decoration);
		}

		svgString.append(
				SvgMarker.builder()
				.id(markerId(color, decoration, source))
				.markerWidth(refXY).markerHeight(refXY)
				.refX(offsetX).refY(offsetY)
				.path(path)
				.fill(fill)
				.stroke(color)
				.build()
				.toSvg());
	}

	public static String markerId(String color, Decoration decoration, boolean source) {
		// A null or NONE decoration gives null, meaning no marker. Otherwise color must be
		// non-null: "#ff0000", FILLED_ARROW, target gives "target_arrow_ff0000_FILLED_ARROW".
		return decoration == null || decoration == Decoration.NONE ? null
				: String.format("%s_arrow_%s_%s", source ? "source" : "target", color.replace("#", ""), decoration.name());
	}
}
