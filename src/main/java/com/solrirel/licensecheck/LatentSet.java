package com.solrirel.licensecheck;

import com.solrirel.math.matrix.ElementLabels;

import java.util.List;

/**
 * Constructs along one path of the inner model (source first), e.g. for a specific indirect effect.
 */
public record LatentSet<T>(List<T> members) {

	@Override
	public String toString() {
		return String.join(" -> ", members.stream().map(ElementLabels::toLabel).toList());
	}
}
