package com.solrirel.ui.license4;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.paint.Color;

/**
 * Reads colour strings and builds inline JavaFX CSS styles.
 */
public final class ColorParser {

	private Style style;

	private ColorParser() {
	}

	private ColorParser(Style style) { this.style = style; }

	/** A new, empty style: the builder and fluent forms of the canvas controls. */
	public static Style builder() { return new Style(); }

	public static Style style() { return new Style(); }

	/** A darker shade of the colour, or the theme's accent when it is no colour or transparent. */
	public static String highlightColor(String color) { return parse(color).filter(c -> c.getOpacity() > 0).map(c -> c.deriveColor(0, 1, 0.85, 1).toString().replace("0x", "#")).orElse("-color-accent-subtle"); }

	@Override
	public String toString() { return String.valueOf(style); }

	/**
	 * The colour of a CSS colour string (name, #rgb, rgb(...)), or empty when it is null or not a
	 * colour (for example a looked-up colour such as -color-fg-default).
	 */
	public static Optional<Color> parse(String color) {
		if (color == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(Color.web(color));
		} catch (IllegalArgumentException e) {
			return Optional.empty();
		}
	}

	/** A new, empty style. */
	public static Style getInstance() {
		return new Style();
	}

	/**
	 * Inline CSS collected property by property; a later value for the same property replaces the
	 * earlier one.
	 */
	public static final class Style {
		private final Map<String, String> properties = new LinkedHashMap<>();

		private Style with(String property, Object value) {
			properties.put(property, String.valueOf(value));
			return this;
		}

		/** Stroke and fill of shapes in the given colour. */
		public Style parse(String color) {
			return with("-fx-stroke", color).with("-fx-fill", color);
		}

		public Style withFontFamily(String family) {
			return with("-fx-font-family", family);
		}

		public Style withSize(int size) {
			return with("-fx-font-size", size + "px").with("-fx-icon-size", size + "px");
		}

		public Style withColor(String color) {
			return with("-fx-icon-color", color).with("-fx-fill", color);
		}

		public Style withBackground(String color) {
			return with("-fx-background-color", color);
		}

		public Style withTextColor(String color) {
			return with("-fx-text-fill", color);
		}

		public Style withOpacity(double opacity) {
			return with("-fx-border-color", "rgba(0,0,0," + opacity + ")");
		}

		/** 1 for bold, anything else for normal weight. */
		public Style withWeight(int weight) {
			return with("-fx-font-weight", weight == 1 ? "bold" : "normal");
		}

		public Style withItalic(boolean italic) {
			return with("-fx-font-style", italic ? "italic" : "normal");
		}

		public Style withPadding(int padding) {
			return with("-fx-padding", padding);
		}

		public Style withStrokeWidth(int width) {
			return with("-fx-stroke-width", width);
		}

		public Style withDashes(Integer[] dashes) {
			return with("-fx-stroke-dash-array", Arrays.stream(dashes).map(String::valueOf).collect(Collectors.joining(" ")));
		}

		private int fontSize;

		// The forms of the canvas controls; a null colour leaves its property out.
		public Style fontSize(Integer size) { fontSize = size == null ? 0 : size; return fontSizeDelta(0); }
		public Style fontSizeDelta(int delta) { return fontSize + delta > 0 ? with("-fx-font-size", (fontSize + delta) + "px") : this; }
		public Style bold(Boolean bold) { return withWeight(Boolean.TRUE.equals(bold) ? 1 : 0); }
		public Style italic(Boolean italic) { return withItalic(Boolean.TRUE.equals(italic)); }
		public Style underlined(Boolean underlined) { return with("-fx-underline", Boolean.TRUE.equals(underlined)); }
		public Style textColor(String color) { return color == null ? this : withTextColor(color); }
		public Style backgroundColor(String color) { return color == null ? this : withBackground(color); }
		public Style background(String color) { return backgroundColor(color); }
		public Style borderColor(String color) { return color == null ? this : with("-fx-border-color", color); }
		public Style borderWidth(int width) { return with("-fx-border-width", width); }
		public Style fill(String color) { return color == null ? this : with("-fx-fill", color); }
		public Style stroke(String color) { return color == null ? this : with("-fx-stroke", color); }
		public Style opacity(double opacity) { return with("-fx-opacity", opacity); }
		public Style rounded() { return with("-fx-background-radius", 4).with("-fx-border-radius", 4).with("-fx-arc-width", 8).with("-fx-arc-height", 8); }
		public void applyTo(Node node) { to(node); }

		/** The style as a parser result whose text follows later changes of this style. */
		public ColorParser build() { return new ColorParser(this); }

		public Style apply() {
			return this;
		}

		public void to(Node node) {
			node.setStyle(toString());
		}

		@Override
		public String toString() {
			return properties.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue() + ";").collect(Collectors.joining(" "));
		}
	}
}
