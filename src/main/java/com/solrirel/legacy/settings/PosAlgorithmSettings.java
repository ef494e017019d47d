package com.solrirel.legacy.settings;

import com.solrirel.LegacyElement;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.simpleframework.xml.Attribute;

/**
 * Settings needed in the algorithm.
 */
@Deprecated
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = true)
public class PosAlgorithmSettings extends AbstractAlgorithmSettings
		implements LegacyElement {
	
	/**
	 * Key representing a {@link PosAlgorithmSettings} value.
	 */
	public static final String KEY = "pos.settings";
	
	/**
	 * Number of groups to separate in.
	 */
	@Attribute(name = "groups")
	private int groups = 2;
	
	/**
	 * The maximum number of iterations.
	 */
	@Attribute(name = "maxIterations")
	private int maxIterations = 1000;
	
	/**
	 * The type of initial separation.
	 */
	@Attribute(name = "initialSeparation")
	private SeparationEnum initialSeparation = SeparationEnum.RANDOM_CUT;
	
	/**
	 * The local construct to use.
	 */
	@Attribute(name = "localConstruct")
	private String localConstruct;
	
	/**
	 * The search depth. Defaults to {@code 1000}.
	 */
	@Attribute(name = "searchDepth")
	private int searchDepth = 1000;
	
	/**
	 * {@code true} if all cases should be changed in the first round.
	 */
	@Attribute(name = "changeAllInFirstRound")
	private boolean changeAllInFirstRound = false;
	
	/**
	 * Type of the optimization criterion.
	 */
	@Attribute(name = "optimizationCriterion")
	private OptimizationCriterionEnum optimizationCriterion = OptimizationCriterionEnum.SUM_OF_ALL_R_SQUARES;
	
}
