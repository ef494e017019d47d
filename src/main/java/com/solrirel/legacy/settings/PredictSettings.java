package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The settings/parameters needed for the prediction process.
 */
@Deprecated
@Root(name = "predict.settings")
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class PredictSettings extends AbstractAlgorithmSettings
		implements LegacyElement {

	/**
	 * Key representing a {@link PredictSettings} value.
	 */
	public static final String KEY = "predict.settings";
	
	/**
	 * Number of folds.
	 * Defaults to {@code 10}.
	 */
	@Attribute(name = "folds")
	private int folds = 10;

	/**
	 * Number of repetitions.
	 * Defaults to {@code 10}.
	 */
	@Attribute(name = "repetitions")
	private int repetitions = 10;
}
