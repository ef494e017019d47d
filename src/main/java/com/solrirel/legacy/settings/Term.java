package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * This class describes a term, which connects a left and an optional right
 * term by an operator.
 */
@Deprecated
@Root(name = "term", strict = false)
@Data
public final class Term implements HumanReadableSettingsProvider {
	@Attribute(name = "operator")
	private Operator operator;
	@Attribute(name = "leftTerm")
	private String leftTerm;
	/**
	 * Only rightTerm may be missing from the XML; the other three attributes are required when
	 * reading.
	 */
	@Attribute(name = "rightTerm", required = false)
	private String rightTerm;
	@Attribute(name = "name")
	private String name;
}
