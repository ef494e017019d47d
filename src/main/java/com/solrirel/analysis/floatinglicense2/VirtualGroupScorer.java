/*
 * Scores virtual groups with AbstractScorer, passing the groups, model subset and size straight
 * through. Six-value scoring delegates to scoreSix, while four-value scoring ignores the Q2 bounds
 * and uses only R2.
 */
package com.solrirel.analysis.floatinglicense2;

import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.settings.VirtualGroup;

import java.util.ArrayList;
import java.util.List;

class VirtualGroupScorer extends AbstractScorer {

	public VirtualGroupScorer(List<ArrayList<VirtualGroup>> groups, ModelSubset modelSubset, double modelSize) {
		super(groups, modelSubset, modelSize);
	}

	@Override
	protected double computeScore(double minR2, double maxR2, double minQ2, double maxQ2, double minAdjR2, double maxAdjR2) {
		return scoreSix(minR2, maxR2, minQ2, maxQ2, minAdjR2, maxAdjR2);
	}

	@Override
	protected int scoreFour(double minR2, double maxR2, double minQ2, double maxQ2) {
		return scoreTwo(minR2, maxR2);
	}

}
