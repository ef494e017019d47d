package com.solrirel.analysis.pls.algorithms.pos;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.fimix.integrity.PlsResult;

import lombok.Getter;

/**
 * What the prediction-oriented segmentation gives: the initial and the final partition (each
 * case's group, 0-based), their groups' PLS estimates and criterion values, the iterations and
 * the largest number of candidate moves of one iteration.
 */
@Getter
public class PosResult implements AnalysisResult {

	private final int[] initialPartition;
	private final PlsResult[] initialFits;
	private final double initialCriterion;
	private int[] partition;
	private PlsResult[] fits;
	private double criterion;
	private int iterations;
	private int searchDepthUsed;

	PosResult(int[] initialPartition, PlsResult[] initialFits, double initialCriterion) {
		this.initialPartition = initialPartition;
		this.initialFits = initialFits;
		this.initialCriterion = initialCriterion;
	}

	void finish(int[] partition, PlsResult[] fits, double criterion, int iterations, int searchDepthUsed) {
		this.partition = partition;
		this.fits = fits;
		this.criterion = criterion;
		this.iterations = iterations;
		this.searchDepthUsed = searchDepthUsed;
	}
}
