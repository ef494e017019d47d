/*
 * A deprecated enumeration of six decorator kinds that also implements the human-readable settings
 * interface.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

@Deprecated
public enum DecoratorType implements HumanReadableSettingsProvider {
    INNER_MODEL,
    OUTER_MODEL,
    CONSTRUCT,
    INDICICATOR,
    DEPENDENT,
    INDEPENDENT;

}
