package com.solrirel.analysis.activation.remote2;

import com.solrirel.analysis.ILatentVariable;

import java.util.List;

/**
 * An inner constraint of a PLS model: a Gaussian copula term of a construct. The first stage
 * estimates the model without it; the second stage adds the copula of the source construct's
 * scores as a predictor of each target construct (CopulaAdjustment).
 */
public class Model {

	private final ILatentVariable source;
	private final List<ILatentVariable> targets;

	public Model(ILatentVariable source, List<ILatentVariable> targets) {
		this.source = source;
		this.targets = List.copyOf(targets);
	}

	public ILatentVariable getSource() {
		return source;
	}

	public List<ILatentVariable> getTargets() {
		return targets;
	}
}
