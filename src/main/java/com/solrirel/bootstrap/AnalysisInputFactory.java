package com.solrirel.bootstrap;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

/**
 * Turns the drawn model and the data of one data set into an algorithm's input (for the PLS family
 * a ModelSubset). Each model kind brings its own; DatasetLoader calls it once per data set.
 */
public interface AnalysisInputFactory {

	/** The model's indicators; their data names pick the data file's columns. */
	List<IManifestVariable> getManifestVariables();

	/**
	 * data: cases x indicators after the missing-value treatment, or null for a covariance data
	 * file (the factory reads the covariances itself); caseWeights: null when unweighted.
	 */
	AbstractAnalysis createInput(Matrix<String, IManifestVariable> data, double[] caseWeights);
}
