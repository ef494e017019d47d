package com.solrirel.analysis.cbsem;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.math.matrix.Matrix;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The input of a CB-SEM estimation: the drawn model and the indicators' cases, or their
 * covariances and number of cases for a covariance data file.
 */
@Getter
public class CbsemAnalysis extends AbstractAnalysis {

	private final PathModel model;

	public CbsemAnalysis(Matrix<String, IManifestVariable> cases, Matrix<IManifestVariable, IManifestVariable> covariance,
			int rowCount, PathModel model) {
		super(cases, covariance, null, rowCount, null, Map.of(), Map.of(), Map.of(), null, List.of());
		this.model = model;
	}
}
