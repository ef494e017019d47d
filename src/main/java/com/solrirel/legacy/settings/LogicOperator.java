/*
 * Deprecated settings enum with the two values AND and OR.
 */
package com.solrirel.legacy.settings;

import com.solrirel.Settings;

@Deprecated
public enum LogicOperator implements Settings {

	AND, OR
}
