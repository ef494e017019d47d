package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.Operator;

import lombok.Data;

/**
 * One condition of a data group: the indicator of the given name compared by an operator with the
 * left term (a value, or an interval's lower bound) and the optional right term (the interval's
 * upper bound).
 */
@Data
public final class Term implements HumanReadableSettingsProvider {
	private String name;
	private String leftTerm;
	private Operator operator;
	private String rightTerm;
}
