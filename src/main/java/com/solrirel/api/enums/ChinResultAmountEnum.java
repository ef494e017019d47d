/*
 * Offers two bootstrapping result amounts, basic and complete, and getLabel maps each to a
 * translation key. toString returns that label translated, so a constant shows as readable text.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum ChinResultAmountEnum implements HumanReadableSettingsProvider
{
	BASIC_BOOTSTRAPPING,
	COMPLETE_BOOTSTRAPPING;
	
	public ITranslationKey getLabel()
	{
		ITranslationKey lbl = null;
		
		switch (this)
		{
			case BASIC_BOOTSTRAPPING:
				lbl = Messages.BootstrappingAlgorithm_most_important_faster;
				break;

			case COMPLETE_BOOTSTRAPPING:
				lbl = Messages.BootstrappingAlgorithm_complete_slower;
				break;
		}
		
		return lbl;
	}
	
	@Override
	public String toString()
	{
		return getLabel().translation();
	}
}
