package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The root name differs from KEY in word order, so the two strings are not interchangeable.
 */
@Root(name = "settings.bootstrapping.process")
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
@Deprecated
public final class ProcessBootstrappingAlgorithmSettings extends AbstractAlgorithmSettings
		implements LegacyElement {

	/**
	 * Changing this makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Key representing this settings value, like KEY in the sibling settings classes, but ending
	 * in ".process".
	 */
	public static final String KEY = "bootstrapping.settings.process";

	/**
	 * The number of samples. Defaults to {@code 500}.
	 */
	@Attribute(name = "samples")
	private int samples = 500;

	/**
	 * The selected confidence interval method. Defaults to
	 * {@code PERCENTILE_BCA}.
	 */
	@Attribute(name = "confidenceIntervalMethod")
	private ProcessConfidenceIntervalMethodEnum confidenceIntervalMethod = ProcessConfidenceIntervalMethodEnum.PERCENTILE_BCA;

	/**
	 * The selected alpha value. Defaults to {@code 0.05}.
	 */
	@Attribute(name = "significanceLevel")
	private double significanceLevel = 0.05;

	/**
	 * The selected test type. Defaults to {@code TWO_TAILED}.
	 */
	@Attribute(name = "testType")
	private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;

	/**
	 * {@code true} if the bootstrapping sample draws should be executed in
	 * parallel threads. Defaults to {@code true}.
	 */
	@Attribute(name = "parallelProcessing")
	private boolean parallelProcessing = true;
}
