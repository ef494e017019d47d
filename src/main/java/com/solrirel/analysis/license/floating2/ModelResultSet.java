/*
 * Mutable holder for the outputs of an analysis run, with Lombok generating a getter and setter
 * for every field.
 */
package com.solrirel.analysis.license.floating2;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.ui.charts.ChartData;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ModelResultSet implements AnalysisResult {
	/**
	 * Matrices are keyed by the type parameters shown; no field is initialised, so each stays null
	 * until set.
	 */
	private Matrix<IManifestVariable, IManifestVariable> latentCovariance;
	private Matrix<IManifestVariable, IManifestVariable> latentCorrelation;
	private Matrix<IManifestVariable, String> manifestLoadings;
	private Matrix<IManifestVariable, String> manifestWeights;
	private Matrix<IManifestVariable, String> manifestErrors;
	/**
	 * One matrix per bootstrap sample.
	 */
	private List<Matrix<String, IManifestVariable>> bootstrapSamples;
	private Matrix<String, IManifestVariable> totalEffects;
	private Matrix<String, IManifestVariable> directEffects;
	private Matrix<String, IManifestVariable> indirectEffects;
	private Matrix<String, IManifestVariable> rSquared;
	private Matrix<String, IManifestVariable> effectSizes;
	private Matrix<String, IManifestVariable> crossLoadings;
	private List<Matrix<String, String>> stringMatrices;
	private List<ChartData> chartData;
}
