package com.solrirel.analysis.pca;

import static com.solrirel.math.util.PathModelStatistics.text;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.PcaRotationMethod;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * What a principal component analysis gives: the eigenvalues of the indicators' correlations in
 * descending order, the loadings (indicators x retained components) unrotated and rotated (null
 * without rotation), MSA per indicator and KMO last, the parallel analysis' mean (row 0) and
 * percentile (row 1) eigenvalues, and the numbers of components by the Kaiser criterion and by
 * parallel analysis.
 */
@Getter
public class PcaResult implements AnalysisResult {

	private final List<IManifestVariable> indicators;
	private final double[] eigenvalues;
	private final double[][] loadings;
	private final double[][] rotatedLoadings;
	private final PcaRotationMethod rotation;
	private final double[] msa;
	private final double[][] parallelAnalysis;
	private final int kaiserComponents;
	private final int parallelAnalysisComponents;

	public PcaResult(List<IManifestVariable> indicators, double[] eigenvalues, double[][] loadings, double[][] rotatedLoadings,
			PcaRotationMethod rotation, double[] msa, double[][] parallelAnalysis, int kaiserComponents, int parallelAnalysisComponents) {
		this.indicators = indicators;
		this.eigenvalues = eigenvalues;
		this.loadings = loadings;
		this.rotatedLoadings = rotatedLoadings;
		this.rotation = rotation;
		this.msa = msa;
		this.parallelAnalysis = parallelAnalysis;
		this.kaiserComponents = kaiserComponents;
		this.parallelAnalysisComponents = parallelAnalysisComponents;
	}

	private static List<String> components(int count) {
		return IntStream.rangeClosed(1, count).mapToObj(k -> text(Messages.PcaAlgorithm_component) + " " + k).toList();
	}

	private List<String> indicatorNames() {
		return indicators.stream().map(IManifestVariable::getCaption).toList();
	}

	/** Components x (eigenvalue, proportion of variance, cumulative proportion). */
	public Matrix<String, String> eigenvalueTable() {
		int p = eigenvalues.length;
		Matrix<String, String> table = new Matrix<>(components(p), List.of(text(Messages.PcaAlgorithm_eigenvalue),
				text(Messages.PcaAlgorithm_variance_proportion), text(Messages.PcaAlgorithm_variance_cumulative)));
		double cumulative = 0;
		for (int k = 0; k < p; k++) {
			cumulative += eigenvalues[k] / p;
			table.setRow(k, new double[] { eigenvalues[k], eigenvalues[k] / p, cumulative });
		}
		table.setNameKey(Messages.PcaAlgorithm_component_eigenvalues);
		return table;
	}

	/** The numbers of components by the Kaiser criterion and by parallel analysis. */
	public Matrix<String, String> selectionTable() {
		Matrix<String, String> table = new Matrix<>(List.of(text(Messages.PcaAlgorithm_kaiser_criterion), text(Messages.PcaAlgorithm_parallel_analysis)),
				List.of(text(Messages.PcaAlgorithm_component)), new double[] { kaiserComponents, parallelAnalysisComponents });
		table.setNameKey(Messages.PcaAlgorithm_number_of_component_selection);
		return table;
	}

	/** The scree plot's data: components x (eigenvalue, Kaiser threshold 1, parallel analysis' mean and percentile eigenvalue). */
	public Matrix<String, String> screeTable() {
		int p = eigenvalues.length;
		Matrix<String, String> table = new Matrix<>(components(p), List.of(text(Messages.PcaAlgorithm_eigenvalue), text(Messages.PcaAlgorithm_threshold),
				text(Messages.PcaAlgorithm_parallel_analysis_mean_eigenvalue), text(Messages.PcaAlgorithm_parallel_analysis_percentile_eigenvalue)));
		IntStream.range(0, p).forEach(k -> table.setRow(k, new double[] { eigenvalues[k], 1, parallelAnalysis[0][k], parallelAnalysis[1][k] }));
		table.setNameKey(Messages.PcaAlgorithm_scree_plot);
		return table;
	}

	/** Indicators, then all variables x MSA (KMO in the last row). */
	public Matrix<String, String> kmoTable() {
		List<String> rows = new ArrayList<>(indicatorNames());
		rows.add(text(Messages.PcaAlgorithm_all_variables));
		Matrix<String, String> table = new Matrix<>(rows, List.of(text(Messages.PcaAlgorithm_msa)), msa);
		table.setNameKey(Messages.PcaAlgorithm_kmo_statistics);
		return table;
	}

	/** Indicators x retained components: the loadings unrotated, or rotated. */
	public Matrix<String, String> loadingTable(boolean rotated) {
		double[][] values = rotated ? rotatedLoadings : loadings;
		Matrix<String, String> table = new Matrix<>(indicatorNames(), components(values[0].length));
		IntStream.range(0, values.length).forEach(i -> table.setRow(i, values[i]));
		table.setNameKey(!rotated ? Messages.PcaAlgorithm_component_loadings_unrotated
				: rotation == PcaRotationMethod.VARIMAX ? Messages.PcaAlgorithm_component_loadings_rotated_varimax
						: Messages.PcaAlgorithm_component_loadings_rotated_promax);
		return table;
	}

	/** Rotated components x (sum of squared loadings, its share of the indicators' variance). */
	public Matrix<String, String> rotatedStatisticsTable() {
		int m = rotatedLoadings[0].length;
		Matrix<String, String> table = new Matrix<>(components(m), List.of(text(Messages.PcaAlgorithm_sum_of_squared_loadings),
				text(Messages.PcaAlgorithm_variance_proportion)));
		for (int k = 0; k < m; k++) {
			int component = k;
			double squares = Arrays.stream(rotatedLoadings).mapToDouble(row -> row[component] * row[component]).sum();
			table.setRow(k, new double[] { squares, squares / indicators.size() });
		}
		table.setNameKey(Messages.PcaAlgorithm_component_statistics_rotated);
		return table;
	}
}
