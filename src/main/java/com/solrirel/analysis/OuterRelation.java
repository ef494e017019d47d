package com.solrirel.analysis;

/**
 * An outer constraint: the indicator measures the construct only in the second stage of a
 * two-stage estimation.
 */
public class OuterRelation {

	private final IManifestVariable indicator;
	private final ILatentVariable construct;

	public OuterRelation(IManifestVariable indicator, ILatentVariable construct) {
		this.indicator = indicator;
		this.construct = construct;
	}

	public IManifestVariable getIndicator() {
		return indicator;
	}

	public ILatentVariable getConstruct() {
		return construct;
	}
}
