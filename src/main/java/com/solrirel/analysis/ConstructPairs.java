package com.solrirel.analysis;

import com.solrirel.math.matrix.ElementLabels;

import java.util.ArrayList;
import java.util.List;

/**
 * The construct pairs a discriminant-validity table reports, labelled as the bootstrap cells are
 * ("row -> column", each unordered pair once).
 */
public final class ConstructPairs {

	private ConstructPairs() {
	}

	public static List<String> pairsOf(List<?> latents) {
		List<String> result = new ArrayList<>();
		for (int column = 0; column < latents.size(); column++) {
			for (int row = column + 1; row < latents.size(); row++) {
				result.add(ElementLabels.toLabel(latents.get(row)) + " -> " + ElementLabels.toLabel(latents.get(column)));
			}
		}
		return result;
	}

	/** The pairs of an HTMT table: none without indicators. */
	public static List<String> pairsOf(List<?> latents, List<?> manifests) {
		return manifests.isEmpty() ? List.of() : pairsOf(latents);
	}
}
