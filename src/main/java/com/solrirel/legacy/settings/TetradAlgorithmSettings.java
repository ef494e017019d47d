/*
 * Deprecated tetrad algorithm settings held as four required XML attributes; the initial values
 * apply only to instances built in code, since reading XML needs every attribute present.
 */
package com.solrirel.legacy.settings;

import com.solrirel.HumanReadableSettingsProvider;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.simpleframework.xml.Attribute;

@Deprecated
@Data
@EqualsAndHashCode(callSuper = true)
public class TetradAlgorithmSettings extends AbstractAlgorithmSettings implements
		HumanReadableSettingsProvider {

	public static final String KEY = "tetrad.settings";
	@Attribute(name = "samples")
	private int samples = 500;
	@Attribute(name = "testType")
	private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
	@Attribute(name = "significanceLevel")
	private double significanceLevel = 0.05;
	/**
	 * XML uses parallelProcessing, without the field's is prefix.
	 */
	@Attribute(name = "parallelProcessing")
	private boolean isParallelProcessing = true;
}
