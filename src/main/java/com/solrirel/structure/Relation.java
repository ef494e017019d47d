package com.solrirel.structure;

/**
 * A direct effect of a source on a target (one path of the model).
 */
public record Relation<S, T>(S source, T target) {

	@Override
	public String toString() {
		return source + " -> " + target;
	}
}
