package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

/**
 * Constants carry no value, type or default; each one only names a preference.
 */
public enum Preferences implements LegacyElement {
	WORKSPACE_LOCATIONS,
	LANGUAGE,
	NUMBER_LOCALE,
	NUMBER_FRACTION_DIGITS,
	CHART_WIDTH,
	CHART_HEIGHT,
	OPEN_EXPORT_RESULTS,
	
	/**
	 * Deprecated but kept. Removing or reordering any constant shifts ordinal() for every constant
	 * after it.
	 */
	@Deprecated
	EXCLUDE_LARGE_MATRICES,

	SPACE_BETWEEN_MVS,
	SPACE_BETWEEN_MVS_AND_LVS,
	SORT_INDICATORS_ALPHABETIC,
	SHOW_ZOOMBOX,
	
	EXCEL_EXPORT_EXCLUDE_LARGE_MATRICES,
	
	EXCEL_EXPORT_RENDER_NAVIGATION_SHEET,
	EXCEL_EXPORT_RENDER_GRAPHS,
	
	EXCEL_EXPORT_RENDER_PLAIN_LAYOUT,
	
	EXCEL_EXPORT_USE_STREAMING_API,

	WORKSPACE,
	
	FILTER_INDICATORS,

	PROXY_SERVER_ENABLED,
	PROXY_SERVER_HOSTNAME,
	PROXY_SERVER_PORT,
	PROXY_SERVER_USERNAME,
	PROXY_SERVER_PASSWORD,

	LAST_LICENSING_ACTION_WAS_PROFESSIONAL,

	VERSION_WARNING_ON_SAVE,
	AFTER_CALCULATION_ACTION,

	/* LICENSE */
	LICENSE_SELECTED_OPTION,
	LICENSE_FLOATING_SERVER_ADDRESS,
	LICENSE_FLOATING_SERVER_PORT,
	LICENSE_TEXT_STUDENT,
	LICENSE_TEXT_TRIAL,
	LICENSE_TEXT_MANUAL,
	LICENSE_TEXT_KEY,
	/**
	 * KEY, FLOATING_SERVER_IP and the KEY_* constants are separate from the LICENSE_* ones above,
	 * not aliases of them.
	 */
	KEY,
	FLOATING_SERVER_IP,
	FLOATING_SERVER_PORT,
	KEY_TRIAL,
	KEY_STUDENT,

	/**
	 * Properties for the default theme
	 */
	THEME_DEFAULT,
	/**
	 * Properties for the Black and White theme
	 */
	THEME_BLACK_AND_WHITE,
	/**
	 * Properties for the first Custom theme
	 */
	THEME_CUSTOM_1,
	/**
	 * Properties for the second Custom theme
	 */
	THEME_CUSTOM_2,
	/**
	 * Properties for the third Custom theme
	 */
	THEME_CUSTOM_3,

	LAST_UPDATE_CHECK

}
