package com.solrirel.api.enums;

import com.solrirel.common.i18n.Messages;

/**
 * A yes-or-no setting.
 */
public enum YesNo {
	YES,
	NO;

	/** The translated yes or no. */
	public String getDescription() {
		return (this == YES ? Messages.common_yes : Messages.common_no).translation();
	}
}
