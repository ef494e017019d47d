/*
 * The two ways to combine conditions, AND and OR; toString returns the translated label.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum Logic implements HumanReadableSettingsProvider {
	AND, OR;
	
	public ITranslationKey getLabel() {
		
		switch(this) {
		case AND:
			return Messages.DataGroupDialog_AND;
		case OR:
			return Messages.DataGroupDialog_OR;
		default:
			throw new IllegalAccessError();		
		}
		

	}
	
	@Override
	public String toString() {
		return getLabel().translation();
	}

	/**
	 * Converts the legacy enum by constant name, so its names must match these constants or
	 * valueOf throws IllegalArgumentException. A null argument returns null.
	 */
	public static Logic migrateFrom(com.solrirel.legacy.settings.Logic logic) {
		if(logic!=null) {
			return Logic.valueOf(logic.name());
		}
		return null;
	}


}
