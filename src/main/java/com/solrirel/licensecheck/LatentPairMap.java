package com.solrirel.licensecheck;

import com.solrirel.math.matrix.ElementLabels;

/**
 * A source and a target construct, e.g. of a conditional direct effect.
 */
public record LatentPairMap<A, B>(A source, B target) {

	@Override
	public String toString() {
		return ElementLabels.toLabel(source) + " -> " + ElementLabels.toLabel(target);
	}
}
