package com.solrirel.structure;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A chain of effects through the model, from its first to its last element; an indirect effect has
 * at least one element between them.
 */
public record EffectPath<T>(List<T> elements) {

	public T source() {
		return elements.get(0);
	}

	public T target() {
		return elements.get(elements.size() - 1);
	}

	@Override
	public String toString() {
		return elements.stream().map(String::valueOf).collect(Collectors.joining(" -> "));
	}
}
