package com.solrirel.ui.license3;

import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ThemeType;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.model.graphic.NodeCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Gives model elements the colours of a theme: latent variables, indicators, error terms, notes,
 * connections and labels each have their own; in black and white, black lines and text on white fills.
 */
public class LookAndFeelService {
	private static final String BLACK = "#000000";
	private static final String WHITE = "#FFFFFF";
	private static final String TRANSPARENT = "#FFFFFF00";

	/**
	 * @param theme        null counts as DEFAULT
	 * @param overwrite    false keeps the colours an element already has and fills only unset ones
	 * @param includeFonts also sets font size and styles and the border width
	 */
	public void applyTheme(ThemeType theme, List<GraphicStyle> elements, boolean overwrite, boolean includeFonts) {
		boolean colored = theme != ThemeType.BLACK_AND_WHITE;
		for (GraphicStyle element : elements) {
			ModelType type = element.getModelType();
			boolean label = type == ModelType.CONNECTION_LABEL || type == ModelType.NODE_EXTERNAL_LABEL;
			String line = type.isConnectionType() && colored ? "#404040" : BLACK;
			// the root's background is the canvas: the theme's own (a new model's) in colour, white in black and white
			boolean canvas = type == ModelType.ROOT && colored;
			set(element::getBackgroundColor, element::setBackgroundColor, overwrite,
					label || canvas || type.isConnectionType() ? TRANSPARENT : colored ? fill(type) : WHITE);
			set(element::getBorderColor, element::setBorderColor, overwrite, label ? TRANSPARENT : line);
			set(element::getInnerTextColor, element::setInnerTextColor, overwrite, BLACK);
			if (includeFonts) {
				// a construct's label (R², AVE … below it) is drawn 4 smaller than its size (LabelControl): 16 draws it as the elements' 12
				element.setFontSize(type == ModelType.NODE_EXTERNAL_LABEL ? 16 : label ? 10 : 12);
				element.setBorderWidth(label ? 0 : 1);
				element.setFontBold(false);
				element.setFontItalic(false);
				element.setFontUnderlined(false);
			}
		}
	}

	/**
	 * {@link #applyTheme} as an undoable command: reverting gives each element its former colours,
	 * fonts and border width back.
	 */
	public Condition restoreLookAndFeel(List<GraphicStyle> elements, ThemeType theme, boolean overwrite, boolean includeFonts) {
		List<Runnable> before = new ArrayList<>();
		for (GraphicStyle e : elements) {
			String background = e.getBackgroundColor(), border = e.getBorderColor(), text = e.getInnerTextColor();
			Integer fontSize = e.getFontSize(), borderWidth = e.getBorderWidth();
			Boolean bold = e.getFontBold(), italic = e.getFontItalic(), underlined = e.getFontUnderlined();
			before.add(() -> {
				e.setBackgroundColor(background);
				e.setBorderColor(border);
				e.setInnerTextColor(text);
				e.setFontSize(fontSize);
				e.setBorderWidth(borderWidth);
				e.setFontBold(bold);
				e.setFontItalic(italic);
				e.setFontUnderlined(underlined);
			});
		}
		return new Condition() {
			@Override
			protected void apply() {
				applyTheme(theme, elements, overwrite, includeFonts);
			}

			@Override
			protected void revert() {
				before.forEach(Runnable::run);
			}
		};
	}

	private static void set(Supplier<String> getter, Consumer<String> setter, boolean overwrite, String color) {
		if (overwrite || getter.get() == null) {
			setter.accept(color);
		}
	}

	private static String fill(ModelType type) {
		if (type == ModelType.POSTIT) {
			return "#FFF2A8";
		}
		if (type.hasCharacteristic(NodeCharacteristic.ERROR_TERM)) {
			return "#E0E0E0";
		}
		if (type.hasCharacteristic(NodeCharacteristic.LV)) {
			return type.hasCharacteristic(NodeCharacteristic.STATIC_REPORT_LABEL) ? "#CCE5CC" : "#99CCFF";
		}
		return "#FFFF99";
	}
}
