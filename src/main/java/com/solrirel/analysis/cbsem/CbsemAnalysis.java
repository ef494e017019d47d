package com.solrirel.analysis.cbsem;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.math.matrix.Matrix;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

/**
 * The input of a CB-SEM estimation: the drawn model and the indicators' cases, or their
 * covariances and number of cases for a covariance data file; and the cases of each data group of
 * the data file, for the algorithms that estimate the groups at once.
 */
@Getter
public class CbsemAnalysis extends AbstractAnalysis {

	private final PathModel model;
	/** The drawn models of the project by file name (null where there is none), to compare this one with. */
	@Setter
	private Function<String, PathModel> comparisonModels = fileName -> null;

	public CbsemAnalysis(Matrix<String, IManifestVariable> cases, Matrix<IManifestVariable, IManifestVariable> covariance,
			int rowCount, PathModel model, Map<VirtualGroup, Matrix<String, IManifestVariable>> groups) {
		super(cases, covariance, null, rowCount, null, groups, Map.of(), Map.of(), null, List.of());
		this.model = model;
	}
}
