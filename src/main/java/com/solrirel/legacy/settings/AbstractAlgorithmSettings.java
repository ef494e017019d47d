/*
 * Holds the identifier attributes shared by algorithm settings: an algorithm id, several decorator
 * ids and a path weighting, each mapped by Simple XML to an optional attribute. Lombok generates
 * accessors and private fields, and its equality also compares the inherited locked flag.
 */
package com.solrirel.legacy.settings;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.simpleframework.xml.Attribute;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Common parts of all algorithm settings classes.
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Deprecated
public abstract class AbstractAlgorithmSettings extends AbstractSettings implements HumanReadableSettingsProvider {

	/**
	 * Optional attributes stay null when they are absent from the XML.
	 */
	@Attribute(name = "algorithmId", required = false)
	String algorithmId;
	@Attribute(name = "innerModelDecoratorId", required = false)
	String innerModelDecoratorId;
	@Attribute(name = "outerModelDecoratorId", required = false)
	String outerModelDecoratorId;
	@Attribute(name = "indicatorDecoratorId", required = false)
	String indicatorDecoratorId;
	@Attribute(name = "independentDecoratorId", required = false)
	String independentDecoratorId;
	@Attribute(name = "dependentDecoratorId", required = false)
	String dependentDecoratorId;
	@Attribute(name = "constructDecoratorId", required = false)
	String constructDecoratorId;

	/**
	 * Like the ids above, stays null when the attribute is missing.
	 */
	@Attribute(name = "pathWeighting", required = false)
	PathWeighting pathWeighting;
}
