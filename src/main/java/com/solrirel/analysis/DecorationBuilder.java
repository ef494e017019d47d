package com.solrirel.analysis;

import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;

/**
 * The value each indicator connection of the drawn model shows: the weight where the indicator
 * forms the construct, the loading where it reflects it.
 */
public final class DecorationBuilder {

	private DecorationBuilder() {
	}

	public static Matrix<IManifestVariable, ILatentVariable> build(IndicatorMatrix<IManifestVariable, ILatentVariable> outer,
			Matrix<IManifestVariable, ILatentVariable> weights, Matrix<IManifestVariable, ILatentVariable> loadings) {
		Matrix<IManifestVariable, ILatentVariable> result = weights.emptyLike();
		for (int i = 0; i < outer.rows(); i++) {
			for (int h = 0; h < outer.columns(); h++) {
				if (outer.isConnected(i, h)) {
					result.set(i, h, outer.isWeighted(i, h) ? weights.get(i, h) : loadings.get(i, h));
				}
			}
		}
		return result;
	}
}
