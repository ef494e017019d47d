package com.solrirel.analysis.pls.algorithms.mga;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * What a comparison of data groups (MGA, permutation) gives: per report section its tables, each
 * named by its parameter group (path coefficients, outer weights …) and holding the parameters as
 * rows; the data groups' names.
 */
@Getter
public class GroupComparison implements AnalysisResult {

	private final Map<ITranslationKey, List<Matrix<String, String>>> sections = new LinkedHashMap<>();
	/** The names of the data groups, in the order of their columns. */
	private final List<String> groups = new ArrayList<>();

	/** Adds a table of the parameters (rows) with the given columns to the section. */
	public void add(ITranslationKey section, ITranslationKey name, List<String> parameters, Map<String, double[]> columns) {
		Matrix<String, String> table = new Matrix<>(parameters, new ArrayList<>(columns.keySet()));
		int column = 0;
		for (double[] values : columns.values()) {
			table.setColumn(column++, values);
		}
		table.setNameKey(name);
		sections.computeIfAbsent(section, key -> new ArrayList<>()).add(table);
	}

	/** A column title with its groups; the key's name and the groups while no translation is loaded. */
	public static String title(Messages key, Object... groups) {
		return key.translation() != null && !key.translation().equals(key.name()) ? String.format(key.translation(), groups)
				: key.name() + " " + List.of(groups);
	}

	/** The table of the parameter group in the section. */
	public Matrix<String, String> get(ITranslationKey section, ITranslationKey name) {
		return sections.get(section).stream().filter(table -> table.getNameKey() == name).findFirst().orElse(null);
	}
}
