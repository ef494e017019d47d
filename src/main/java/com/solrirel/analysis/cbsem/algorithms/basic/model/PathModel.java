package com.solrirel.analysis.cbsem.algorithms.basic.model;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.model.graphic.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Value;

/**
 * A drawn CB-SEM model: its constructs (drawn ones, then one per causal indicator), its
 * indicators and the cells of the model matrices the drawing sets (loadings, paths, variances and
 * covariances, intercepts and means), each with the constraint and start value of its element.
 * Cells not listed are zero.
 */
@Value
public class PathModel {
	List<LatentVariable> latentVariables;
	List<IManifestVariable> manifestVariables;
	List<Cell> cells;
	/** The constructs of causal indicators, by the construct they form. */
	Map<LatentVariable, List<LatentVariable>> causalIndicators;

	/** The paths between the constructs (row = source, column = target). */
	public RelationMatrix<ILatentVariable> getPathMatrix() {
		RelationMatrix<ILatentVariable> paths = new RelationMatrix<>(new ArrayList<ILatentVariable>(latentVariables));
		cells.stream().filter(cell -> cell.getType() == ParameterType.BETA).forEach(cell -> paths.addEdge(cell.getRow(), cell.getColumn()));
		return paths;
	}

	/** The constructs of the causal indicators. */
	public List<LatentVariable> getCarriers() {
		return causalIndicators.values().stream().flatMap(List::stream).toList();
	}

	/**
	 * One cell of a model matrix (rows and columns index the constructs or indicators; the single
	 * column of ν and α is 0). constraint: empty (free), a number (fixed) or a name (held equal to
	 * the cells of that name); sameForAllGroups: one value in every data group.
	 */
	@Value
	public static class Cell {
		ParameterType type;
		int row;
		int column;
		ConnectionState constraint;
		ConnectionState start;
		boolean sameForAllGroups;
	}
}
