package com.solrirel.analysis.activation.remote;

import com.solrirel.analysis.COM4;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.PathRelation;
import com.solrirel.analysis.VariableType;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.api.enums.MeasurementModelWeightingMode;

import java.util.Set;

/**
 * A construct of a CB-SEM model: a drawn latent variable or, for a causal (formative) indicator,
 * the construct that carries the indicator into the structural model.
 */
public class LatentVariable implements ILatentVariable {

	private final String caption;
	private final boolean exogenous;

	public LatentVariable(String caption, boolean exogenous) {
		this.caption = caption;
		this.exogenous = exogenous;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	/** No path leads to it. */
	@Override
	public boolean isExogenous() {
		return exogenous;
	}

	@Override
	public Model getModel() {
		return null;
	}

	@Override
	public MeasurementModelWeightingMode getMeasurementModelWeightingMode() {
		return null;
	}

	@Override
	public Set<PathRelation> getPaths() {
		return Set.of();
	}

	@Override
	public COM4 getResults() {
		return null;
	}

	@Override
	public Double getReliability() {
		return null;
	}

	@Override
	public VariableType getType() {
		return null;
	}

	@Override
	public String toString() {
		return caption;
	}
}
