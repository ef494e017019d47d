/*
 * Sort orders for indicator lists that are themselves Comparator instances, so a constant can be
 * handed straight to a sort call. Each constant also supplies an icon and a translation key for
 * display. The descending orders swap the two arguments rather than negating the ascending result.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.Comparator;

public enum IndicatorComparator implements HumanReadableSettingsProvider, Comparator<IndicatorDetails> {
	BY_INDEX_ASC(SmartIcon.sortNumericAsc), BY_INDEX_DESC(SmartIcon.sortNumericDesc), 
	
	
	BY_NAME_ASC(SmartIcon.sortAlphaAsc), BY_NAME_DESC(SmartIcon.sortAlphaDesc);
	
	private final SmartIcon icon;
	
	private IndicatorComparator(SmartIcon icon) {
		this.icon = icon;
	}

	@Override
	public int compare(IndicatorDetails indicator0, IndicatorDetails indicator1) {
		switch(this) {
		case BY_INDEX_ASC:
			return Integer.valueOf(indicator0.getIndex()).compareTo(indicator1.getIndex());
		case BY_INDEX_DESC:
			return Integer.valueOf(indicator1.getIndex()).compareTo(indicator0.getIndex());
		case BY_NAME_ASC:
			return indicator0.getName().compareTo(indicator1.getName());
		case BY_NAME_DESC:
			return indicator1.getName().compareTo(indicator0.getName());
		}
		return 0;
	}
	
	
	
	public SmartIcon getIcon() {
		return icon;
	}

	@Override
	public ITranslationKey getTranslationKey() {
		switch(this) {
		case BY_INDEX_ASC:
			return Messages.IndicatorView_index_asc;
		case BY_INDEX_DESC:
			return Messages.IndicatorView_index_desc;
		case BY_NAME_ASC:
			return Messages.IndicatorView_name_asc;
		case BY_NAME_DESC:
			return Messages.IndicatorView_name_desc;		
		}
		return null;
	}

}
