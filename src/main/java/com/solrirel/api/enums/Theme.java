/*
 * UI themes, light and dark, each in a plain and a colour-blind friendly form, tying together the
 * stylesheet path, AtlantaFX base stylesheet, colours for HTML and Excel output, snapshot
 * background and focus colour. The name key and colour-blind flag come through the Lombok
 * constructor. Red and green take other values for the colour-blind themes, while background,
 * focus colour and base stylesheet depend only on light versus dark.
 */
package com.solrirel.api.enums;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import javafx.util.Pair;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum Theme implements HumanReadableSettingsProvider {
	LIGHT(Messages.ThemeLight, false),
	LIGHT_COLORBLIND_FRIENDLY(Messages.ThemeLightColorblindFriendly, true),
	DARK(Messages.ThemeDark, false),
	DARK_COLORBLIND_FRIENDLY(Messages.ThemeDarkColorblindFriendly, true);

	/**
	 * Public and static, so one pair of two strings is shared by all constants rather than held
	 * per theme.
	 */
	public static Pair<String, String> SHIPPED_FONT = new Pair<>("-- Internal --", "Barlow");

	@Getter
	private ITranslationKey themeName;

	@Getter
	private boolean forColorBlindPeople;

	/**
	 * The name is lower-cased with underscores turned into hyphens: DARK_COLORBLIND_FRIENDLY
	 * yields /css/styles-dark-colorblind-friendly.css.
	 */
	public String getCssFileName() {
		return "/css/styles-" + name().toLowerCase().replaceAll("_", "-") + ".css";
	}

	/**
	 * Builds a style block for HTML tables with bordered, right-aligned cells and render-red,
	 * render-green and bold classes; the colours come from htmlRed and htmlGreen so they match
	 * this theme, and !important lets them win over other colour rules.
	 */
	public String prepareStyleForHtmlTables() {
		var style = new StringBuilder();
		style.append("<style>\n")
				.append("table {\n")
				.append(" border-collapse: collapse;\n")
				.append(" width: 100%;\n")
				.append("}\n")
				.append("th, td {\n")
				.append(" border: 1px solid black;\n")
				.append(" padding: 0px 8px 0px 8px;\n")
				.append(" text-align: right;\n")
				.append("}\n")
				.append(".render-red {\n")
				.append(" color: " + htmlRed() + " !important;\n")
				.append("}\n")
				.append(".render-green {\n")
				.append(" color: " + htmlGreen() + " !important;\n")
				.append("}\n")
				.append(".bold {\n")
				.append(" font-weight: bold;\n")
				.append("}\n")
				.append("</style>\n");
		return style.toString();
	}

	/**
	 * Same hex values as htmlRed but without the leading #, so the two must be kept in step.
	 */
	public String excelRed() {
		switch (this) {
			case LIGHT:
			case DARK:
				return "8B0000";
			case LIGHT_COLORBLIND_FRIENDLY:
			case DARK_COLORBLIND_FRIENDLY:
				return "b7561e";
			default:
				throw new UnsupportedLicenseOperation();
		}
	}

	public String excelGreen() {
		switch (this) {
			case LIGHT:
			case DARK:
				return "006400";
			case LIGHT_COLORBLIND_FRIENDLY:
			case DARK_COLORBLIND_FRIENDLY:
				return "0077bb";
			default:
				throw new UnsupportedLicenseOperation();
		}
	}

	private String htmlRed() {
		switch (this) {
			case LIGHT:
			case DARK:
				return "#8B0000";
			case LIGHT_COLORBLIND_FRIENDLY:
			case DARK_COLORBLIND_FRIENDLY:
				return "#b7561e";
			default:
				throw new UnsupportedLicenseOperation();
		}
	}

	private String htmlGreen() {
		switch (this) {
			case LIGHT:
			case DARK:
				return "#006400";
			case LIGHT_COLORBLIND_FRIENDLY:
			case DARK_COLORBLIND_FRIENDLY:
				return "#0077bb";
			default:
				throw new UnsupportedLicenseOperation();
		}
	}

	/**
	 * Depends only on light versus dark; each colour-blind variant shares its base theme's
	 * background.
	 */
	public javafx.scene.paint.Color defaultBackgroundColorForModelSnapshots() {
		switch (this) {
			case LIGHT:
			case LIGHT_COLORBLIND_FRIENDLY:
				return javafx.scene.paint.Color.rgb(255, 255, 255);
			case DARK:
			case DARK_COLORBLIND_FRIENDLY:
				return javafx.scene.paint.Color.rgb(28, 28, 30);
			default:
				throw new UnsupportedLicenseOperation();
		}
	}

	/**
	 * Like the background, this follows light versus dark only, ignoring the colour-blind flag.
	 */
	public String focusColor() {
		switch (this) {
			case LIGHT:
			case LIGHT_COLORBLIND_FRIENDLY:
				return "#d32816";
			case DARK:
			case DARK_COLORBLIND_FRIENDLY:
				return "#FFCC00";
			default:
				throw new UnsupportedLicenseOperation();
		}
	}

	/**
	 * A new PrimerLight or PrimerDark is created on each call just to read its stylesheet
	 * location.
	 */
	public String getUserAgentStylesheet() {
		switch (this) {
			case LIGHT:
			case LIGHT_COLORBLIND_FRIENDLY:
				return new PrimerLight().getUserAgentStylesheet();
			case DARK:
			case DARK_COLORBLIND_FRIENDLY:
				return new PrimerDark().getUserAgentStylesheet();
			default:
				throw new UnsupportedLicenseOperation();
		}
	}
}
