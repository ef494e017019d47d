package com.solrirel.licensecheck;

import com.solrirel.math.matrix.ElementLabels;

import java.util.List;

/**
 * The labels of model elements, as the bootstrap tables name their rows.
 */
public final class NameLists {

	private NameLists() {
	}

	public static List<String> latentNames(List<?> latents) {
		return latents.stream().map(ElementLabels::toLabel).toList();
	}

	public static List<String> latentLabels(List<?> latents) {
		return latentNames(latents);
	}

	public static List<String> manifestNames(List<?> manifests) {
		return latentNames(manifests);
	}
}
