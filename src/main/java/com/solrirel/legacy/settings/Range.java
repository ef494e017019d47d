/*
 * Holds a legacy indicator range: the mv and lv names it applies to and its min and max bounds,
 * each read from an XML attribute.
 */
package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;

/**
 * Indicator Range.
 */
@Deprecated
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class Range implements LegacyElement {
	@Attribute(name = "mv")
	private String mv;
	@Attribute(name = "lv")
	private String lv;
	@Attribute(name = "min")
	private double min;
	@Attribute(name = "max")
	private double max;
}
