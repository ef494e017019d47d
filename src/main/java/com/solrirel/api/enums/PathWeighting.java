/*
 * Three path weighting modes, each mapped to a translated label that getDescription and toString
 * both return.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum PathWeighting implements HumanReadableSettingsProvider {
	NONE, RELATIVE, ABSOLUTE;

	public String getDescription() {
		return getLabel().translation();
	}

	/**
	 * Every constant needs a case here, since getDescription and toString dereference the result
	 * without a null check.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
			case NONE:
				return Messages.ResultNavigationView_off;
			case RELATIVE:
				return Messages.ResultNavigationView_use_relative_values;
			case ABSOLUTE:
				return Messages.ResultNavigationView_use_absolute_values;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
