package com.solrirel.api.enums;

/**
 * A yes-or-no setting.
 */
public enum YesNo {
	YES,
	NO;
}
