/*
 * Batch algorithm settings that add a group size, a target folder and an algorithm name to the
 * shared algorithm ids.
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
 * Contains settings of the batch algorithm.
 * 
 */
@NoArgsConstructor
@Data
@EqualsAndHashCode(callSuper = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Deprecated
public class BatchAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	public static final String KEY = "batch.settings"; //$NON-NLS-1$

	
	/**
	 * Unlike the inherited attributes, these three are required when read from XML, and a new
	 * instance starts with a group size of 200.
	 */
	@Attribute(name = "groupSize")
	int groupSize = 200;

	
	@Attribute(name = "targetFolder")
	String targetFolder;

	
	@Attribute(name = "algorithm")
	String algorithm;

}
