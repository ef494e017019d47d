package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;

/**
 * sink is not cleared when useSink is false. sink starts as null and useSink as false, so check
 * both.
 */
@Deprecated
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SemAlgorithmSetttings extends AbstractAlgorithmSettings
		implements LegacyElement {
	
	/**
	 * Key representing a {@link SemAlgorithmSetttings} value.
	 */
	public static final String KEY = "sem.settings";
	
	/**
	 * The latent variable to select as the sink
	 */
	@Attribute(name = "sink")
	private String sink;
	
	/**
	 * {@code true} if a sink should be used.
	 */
	@Attribute(name = "useSink")
	private boolean useSink;
	
}
