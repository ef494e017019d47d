package com.solrirel.analysis.pls.algorithms.ipma;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What the importance-performance map analysis gives: the PLS estimation on the rescaled data, the
 * rescaled weights, scores, unstandardized paths, intercepts and total effects, and the map's
 * constructs and indicators with their importance (total effect on the target) and performance.
 */
@Getter
@Setter
public class IpaResult implements AnalysisResult {

	private final ILatentVariable target;
	private PlsResult pls;
	private Matrix<String, IManifestVariable> rescaledData;
	private Matrix<IManifestVariable, ILatentVariable> rescaledWeights;
	private Matrix<String, ILatentVariable> scores;
	private Matrix<ILatentVariable, ILatentVariable> paths;
	private Matrix<ILatentVariable, ILatentVariable> totalEffects;
	private Matrix<ILatentVariable, String> intercepts;
	private final List<ILatentVariable> constructs = new ArrayList<>();
	private final List<Double> constructImportance = new ArrayList<>();
	private final List<Double> constructPerformance = new ArrayList<>();
	private final List<IManifestVariable> indicators = new ArrayList<>();
	private final List<Double> indicatorImportance = new ArrayList<>();
	private final List<Double> indicatorPerformance = new ArrayList<>();

	public IpaResult(ILatentVariable target) {
		this.target = target;
	}
}
