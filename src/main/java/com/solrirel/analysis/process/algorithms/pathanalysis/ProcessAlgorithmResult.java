package com.solrirel.analysis.process.algorithms.pathanalysis;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ControlVariable;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.structure.EffectPath;
import com.solrirel.structure.Relation;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What the PROCESS path analysis gives. Inner weights hold the regression coefficient of each
 * predictor construct (row) in the regression of each endogenous construct (column), 0 where the
 * model structure has no path; interaction weights the coefficient of each product term (rows
 * "X x W -> Y"); vectors (intercepts, R², specific indirect effects) have one column. Total and
 * indirect effects are taken at the moderators' means; conditional effects at each moderator level
 * (rows), the other moderators at their means.
 */
@Getter
@Setter
public class ProcessAlgorithmResult implements AnalysisResult {

	/** The estimated structure: the drawn paths and the paths from moderators to the moderated targets. */
	private RelationMatrix<ILatentVariable> modelStructure;
	/** Cases x constructs, in the analysed data metric. */
	private Matrix<String, ILatentVariable> scores;
	private Matrix<ILatentVariable, ILatentVariable> innerWeights;
	private Matrix<String, String> interactionWeights;
	private Matrix<ControlVariable, ILatentVariable> controlWeights;
	private Matrix<ILatentVariable, ILatentVariable> totalEffects;
	private Matrix<ILatentVariable, ILatentVariable> totalIndirectEffects;
	private Matrix<EffectPath<ILatentVariable>, String> specificIndirectEffects;
	private Matrix<String, Relation<ILatentVariable, ILatentVariable>> conditionalDirectEffects;
	private Matrix<String, EffectPath<ILatentVariable>> conditionalIndirectEffects;
	private Matrix<ILatentVariable, String> intercepts;
	private Matrix<ILatentVariable, String> rSquare;
	private Matrix<ILatentVariable, String> rSquareAdjusted;
	private Matrix<ILatentVariable, ILatentVariable> fSquare;
	/** Per construct, its levels as a moderator (the rows of the conditional effects). */
	private Map<ILatentVariable, double[]> moderatorLevels;
}
