package com.solrirel.structure;

import com.solrirel.analysis.ControlVariable;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.ArrayList;
import java.util.List;

/**
 * The cells of the construct x construct result matrices that hold estimates: a path (inner
 * weights, f²), an effect of a construct on one it reaches (total and indirect effects), a control
 * variable's coefficient in a regression.
 */
public final class StructureIndices {

	private StructureIndices() {
	}

	/** (source, target) for every path of the structure. */
	public static List<IndexPair> getInnerIndices(RelationMatrix<ILatentVariable> structure) {
		List<IndexPair> indices = new ArrayList<>();
		for (int i = 0; i < structure.rows(); i++) {
			for (int j = 0; j < structure.columns(); j++) {
				if (structure.get(i, j) == 1) {
					indices.add(new IndexPair(i, j));
				}
			}
		}
		return indices;
	}

	/** (source, target) for every target a chain of paths leads to from the source. */
	public static List<IndexPair> getEffectIndices(RelationMatrix<ILatentVariable> structure) {
		return reachedIndices(structure, false);
	}

	/** (source, target) for every target a chain of two or more paths leads to from the source. */
	public static List<IndexPair> getIndirectIndices(RelationMatrix<ILatentVariable> structure) {
		return reachedIndices(structure, true);
	}

	private static List<IndexPair> reachedIndices(RelationMatrix<ILatentVariable> structure, boolean indirect) {
		List<IndexPair> indices = new ArrayList<>();
		for (int i = 0; i < structure.rows(); i++) {
			boolean[] reached = new boolean[structure.columns()];
			if (!indirect) {
				reach(structure, i, reached);
			}
			for (int k = 0; k < structure.columns() && indirect; k++) {
				if (structure.get(i, k) == 1) {
					reach(structure, k, reached);
				}
			}
			for (int j = 0; j < reached.length; j++) {
				if (reached[j] && j != i) {
					indices.add(new IndexPair(i, j));
				}
			}
		}
		return indices;
	}

	private static void reach(RelationMatrix<ILatentVariable> structure, int from, boolean[] reached) {
		for (int j = 0; j < structure.columns(); j++) {
			if (structure.get(from, j) == 1 && !reached[j]) {
				reached[j] = true;
				reach(structure, j, reached);
			}
		}
	}

	/** (control variable, construct) for every construct a control variable points at. */
	public static List<IndexPair> getControlIndices(ProcessAlgorithmData data) {
		List<IndexPair> indices = new ArrayList<>();
		List<ControlVariable> controls = data.getControlVariables();
		List<ILatentVariable> constructs = data.getLatentVariableMatrix().getRowHeaders();
		for (int c = 0; c < controls.size(); c++) {
			for (ILatentVariable target : data.getControlTargets().get(controls.get(c))) {
				indices.add(new IndexPair(c, constructs.indexOf(target)));
			}
		}
		return indices;
	}
}
