/*
 * Bootstrapping settings read leniently from a settings.bootstrapping XML root, which ignores
 * unmatched content. They add sample count, interval method, significance level, test type,
 * parallelism and result depth to the shared algorithm ids.
 */
package com.solrirel.legacy.settings;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

import com.solrirel.HumanReadableSettingsProvider;

/**
 * Contains settings of the Bootstrapping algorithm.
 * 
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Root(name = "settings.bootstrapping", strict = false) 
@Deprecated
public final class BootstrappingAlgorithmSettings extends AbstractAlgorithmSettings
		implements HumanReadableSettingsProvider {

	public static final String KEY = "bootstrapping.settings"; //$NON-NLS-1$

	
	/**
	 * Field initializers give a new instance 500 samples, BCa percentile intervals, a 0.05
	 * significance level, a two-tailed test, parallel processing and basic bootstrapping. These
	 * attributes are required when read from XML.
	 */
	@Attribute(name = "samples")
	int samples = 500;

	
	@Attribute(name = "confidenceIntervalMethod")
	ConfidenceIntervalMethodEnum confidenceIntervalMethod = ConfidenceIntervalMethodEnum.PERCENTILE_BCA;

	
	@Attribute(name = "significanceLevel")
	double significanceLevel = 0.05;

	
	@Attribute(name = "testType")
	TestTypeEnum testType = TestTypeEnum.TWO_TAILED;

	
	@Attribute(name = "parallelProcessing")
	boolean parallelProcessing = true;

	
	@Attribute(name = "bootstrappingComplexity")
	ChinResultAmountEnum bootstrappingComplexity = ChinResultAmountEnum.BASIC_BOOTSTRAPPING;

}
