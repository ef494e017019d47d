/*
 * Three line styles, each tied to an integer code and mapped by switches to an icon and a
 * translation key. Both lookups, fromSwtConstant and safeValueOf, fall back to SOLID rather than
 * failing.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

public enum LineStyle implements HumanReadableSettingsProvider {
	
	SOLID(1),
	DASHED(2),
	DOT(3);
	
	private final int swtConstant;

	/**
	 * Codes 1, 2 and 3 map to SOLID, DASHED and DOT. Any other number, for example 0, returns
	 * SOLID.
	 */
	public static LineStyle fromSwtConstant(int swtConstant) {
		for(LineStyle lineStyle: values()) {
			if(lineStyle.getSwtConstant() == swtConstant) {
				return lineStyle;
			}
		}
		return SOLID;
	}
	
	private LineStyle(int swtConstant) {
		this.swtConstant = swtConstant;
	}

	public int getSwtConstant() {
		return swtConstant;
	}



	public SmartIcon getIcon() {
		switch (this) {
		case DASHED:
			return SmartIcon.barsTwoTwo;
		case DOT:
			return SmartIcon.barsOneTwo;
		case SOLID:
			return SmartIcon.emptyBars;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	public ITranslationKey getTranslationKey() {
		switch (this) {
		case DASHED:
			return Messages.LineStyle_dashed;
		case DOT:
			return Messages.LineStyle_dotted;
		case SOLID:
			return Messages.LineStyle_solid;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	public String getLabel() {
		return getTranslationKey().translation();
	}
	
	/**
	 * Catches any Throwable from valueOf. So null, or a name that matches no constant such as
	 * "DOTTED" (the constant is DOT), both give SOLID.
	 */
	public static LineStyle safeValueOf(String value) {
		try {
			return LineStyle.valueOf(value);
		}
		catch(Throwable t) {
			return LineStyle.SOLID;
		}
	}
}
