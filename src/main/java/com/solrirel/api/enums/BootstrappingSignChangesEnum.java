/*
 * Names three ways of handling sign changes during bootstrapping and maps each one to a
 * translation key through getLabel. toString returns that label translated, so a constant shows as
 * readable text wherever its string form is used.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum BootstrappingSignChangesEnum implements HumanReadableSettingsProvider
{
	NO_CHANGES,
	CONSTRUCT_LEVEL_CHANGES,
	INDIVIDUAL_SIGN_CHANGES;
	
	public ITranslationKey getLabel()
	{
		ITranslationKey lbl = null;
		
		switch (this)
		{
			case NO_CHANGES:
				lbl = Messages.AlgorithmDialog_no_sign_changes;
				break;
				
			case CONSTRUCT_LEVEL_CHANGES:
				lbl = Messages.AlgorithmDialog_construct_level_changes;
				break;

			case INDIVIDUAL_SIGN_CHANGES:
				lbl = Messages.AlgorithmDialog_individual_changes;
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
