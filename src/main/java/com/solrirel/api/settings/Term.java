package com.solrirel.api.settings;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.api.enums.Operator;

import lombok.Data;

/**
 * One condition of a data group: a left term (an indicator name) compared by an operator with an
 * optional right term (a value). The name labels the term in the group definition.
 */
@Data
public final class Term implements HumanReadableSettingsProvider {
	private String name;
	private String leftTerm;
	private Operator operator;
	private String rightTerm;
}
