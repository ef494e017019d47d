/*
 * Edge routing styles, each mapped through switches to an icon and a translation key; isCurved
 * groups both curved variants together.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

public enum RoutingStyle implements HumanReadableSettingsProvider {
	STRAIGHT, CURVED, CURVED_INVERTED;

	public SmartIcon getIcon() {
		switch (this) {
			case CURVED:
				return SmartIcon.arcLeft;
			case CURVED_INVERTED:
				return SmartIcon.arcRight;
			case STRAIGHT:
				return SmartIcon.emptyBars;
		}
		// Reached only by a constant missing from the switch, so adding a style needs a case here
		// and in getTranslationKey.
		throw new IllegalArgumentException();
	}

	public ITranslationKey getTranslationKey() {
		switch (this) {
			case CURVED:
				return Messages.RoutingStyle_curved;
			case CURVED_INVERTED:
				return Messages.RoutingStyle_curved;
			case STRAIGHT:
				return Messages.RoutingStyle_straight;
		}
		throw new IllegalArgumentException();
	}

	public boolean isCurved() {
		// True for CURVED and CURVED_INVERTED.
		return this != STRAIGHT;
	}
}
