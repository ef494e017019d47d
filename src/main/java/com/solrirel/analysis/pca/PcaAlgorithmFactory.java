package com.solrirel.analysis.pca;

import com.solrirel.api.enums.AlgorithmPlugin;

/** The principal component analysis of each editor type's model: one algorithm, on the indicators of the editor's input. */
public final class PcaAlgorithmFactory {

	private PcaAlgorithmFactory() {
	}

	public static PcaAlgorithm createPls() {
		return new PcaAlgorithm(AlgorithmPlugin.PLS_PCA);
	}

	public static PcaAlgorithm createCbsem() {
		return new PcaAlgorithm(AlgorithmPlugin.CBSEM_PCA);
	}

	public static PcaAlgorithm createGsca() {
		return new PcaAlgorithm(AlgorithmPlugin.GSCA_PCA);
	}
}
