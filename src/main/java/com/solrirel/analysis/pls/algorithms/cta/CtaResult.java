package com.solrirel.analysis.pls.algorithms.cta;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.math.matrix.Matrix;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * What the tetrad analysis gives: the non-redundant tetrads, their values per bootstrap sample
 * (null for a sample not drawn) and their statistics (tetrads x TetradAlgorithm_* columns).
 */
@Getter
@RequiredArgsConstructor
public class CtaResult implements AnalysisResult {

	private final List<Tetrad> tetrads;
	private final double[][] samples;
	@Setter
	private Matrix<String, String> statistics;
}
