package com.solrirel.analysis.regression.algorithms.ncapermutation;

import static com.solrirel.math.util.PathModelStatistics.text;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.regression.algorithms.nca.NcaResult;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * The NCA of the original data and the effect sizes of the permutations (samples x CE-FDH effect
 * sizes of the conditions, then CR-FDH; a cancelled run leaves samples null).
 */
@Getter
public class NcaPermutationResult implements AnalysisResult {

	private final NcaResult original;
	private final double[][] effects;

	public NcaPermutationResult(NcaResult original, double[][] effects) {
		this.original = original;
		this.effects = effects;
	}

	/** The p value of a condition's effect size (line 0 CE-FDH, 1 CR-FDH): the share of permutations with an effect size as large. */
	public double pValue(int condition, int line) {
		String name = new ArrayList<>(original.getConditions().keySet()).get(condition);
		double d = original.getCeilings().get(name)[line].getEffectSize();
		int column = line * original.getConditions().size() + condition;
		double[] drawn = Arrays.stream(effects).filter(Objects::nonNull).mapToDouble(e -> e[column]).toArray();
		return (double) Arrays.stream(drawn).filter(e -> e >= d - 1e-12).count() / drawn.length;
	}

	/** Conditions x (original effect size, p value) of one ceiling. */
	public Matrix<String, String> pValueTable(int line) {
		List<String> names = new ArrayList<>(original.getConditions().keySet());
		Matrix<String, String> table = new Matrix<>(names, List.of(text(Messages.NcaPermutation_original_effect_size),
				text(Messages.MultipleRegressionAlgorithm_p_value)));
		IntStream.range(0, names.size()).forEach(c -> table.setRow(c,
				new double[] { original.getCeilings().get(names.get(c))[line].getEffectSize(), pValue(c, line) }));
		table.setNameKey(line == 0 ? Messages.NcaPermutation_CE_FDH_effect_size_and_p_value : Messages.NcaPermutation_CR_FDH_effect_size_and_p_value);
		return table;
	}

	/** Samples x the effect sizes of the permutations. */
	public Matrix<String, String> sampleTable() {
		List<String> columns = new ArrayList<>();
		for (String line : List.of(text(Messages.Nca_CE_FDH), text(Messages.Nca_CR_FDH))) {
			original.getConditions().keySet().forEach(c -> columns.add(line + ": " + c));
		}
		double[][] drawn = Arrays.stream(effects).filter(Objects::nonNull).toArray(double[][]::new);
		Matrix<String, String> table = new Matrix<>(IntStream.rangeClosed(1, drawn.length).mapToObj(Integer::toString).toList(), columns);
		IntStream.range(0, drawn.length).forEach(i -> table.setRow(i, drawn[i]));
		table.setNameKey(Messages.NcaPermutation_permutations);
		return table;
	}
}
