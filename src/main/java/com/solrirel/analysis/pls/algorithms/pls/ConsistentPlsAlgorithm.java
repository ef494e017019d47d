package com.solrirel.analysis.pls.algorithms.pls;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.BootstrapAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.List;

/**
 * Consistent PLS (PLSc): the PLS estimation, then the estimates of the reflective constructs (mode
 * A, at least two indicators) corrected for their reliability rho_A. With the standardized outer
 * weights w of a block and its indicators' correlations S, c² = w'(S - diag S)w / w'(ww' - diag ww')w,
 * rho_A = (w'w)² c² and the consistent loadings are c w; construct correlations are divided by
 * the square root of both constructs' rho_A (1 for the other constructs), and the path
 * coefficients, R², f² and total effects follow from the corrected correlations.
 */
public class ConsistentPlsAlgorithm extends AbstractAlgorithm<ModelSubset, PlsResult> {

	private final ChinResultAmountEnum resultAmount;

	public ConsistentPlsAlgorithm() {
		this(null, null);
	}

	/** As PlsAlgorithm: the options of the run's cases and the amount of results (null: all). */
	public ConsistentPlsAlgorithm(AnalysisOptions options, ChinResultAmountEnum resultAmount) {
		super(AlgorithmPlugin.PLSC, options);
		this.resultAmount = resultAmount;
	}

	@Override
	protected PlsResult computeResult(ModelSubset subset, ModelFileSettings settings) {
		reportMessage(Messages.PlscAlgorithm_calculating_initial_pls_results);
		PlsResult result = new PlsAlgorithm(activeDataSet, resultAmount).execute(subset, settings, getMonitor());
		runWithProgress(Messages.PlscAlgorithm_correcting_initial_pls_results_for_plsc, () -> correct(result));
		return result;
	}

	/** Replaces the PLS estimates of the result by the consistent ones. */
	public static void correct(PlsResult r) {
		RelationMatrix<ILatentVariable> relations = r.getRelations();
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = r.getIndicators();
		Matrix<IManifestVariable, IManifestVariable> s = r.getManifestCorrelations();
		Matrix<IManifestVariable, ILatentVariable> w = r.getOuterWeights();
		Matrix<IManifestVariable, ILatentVariable> loadings = s.matrixProduct(w);
		Matrix<ILatentVariable, ILatentVariable> correlations = w.transpose().matrixProduct(loadings);
		Matrix<IManifestVariable, ILatentVariable> consistentLoadings = new Matrix<>(indicators.getRowHeaders(), indicators.getColumnHeaders());
		Matrix<String, ILatentVariable> rhoA = new Matrix<>(List.of("rho_A"), indicators.getColumnHeaders(), 1.0);
		Matrix<String, ILatentVariable> ave = new Matrix<>(List.of("AVE"), indicators.getColumnHeaders(), Double.NaN);
		Matrix<String, ILatentVariable> composite = new Matrix<>(List.of("rho_c"), indicators.getColumnHeaders(), Double.NaN);
		for (int column = 0; column < indicators.columns(); column++) {
			int[] block = indicators.getIndicatorIndices(column);
			double c = 0;
			if (isReflective(indicators, column) && block.length > 1) {
				double squares = 0, fourths = 0, offDiagonal = 0;
				for (int a : block) {
					squares += w.get(a, column) * w.get(a, column);
					fourths += Math.pow(w.get(a, column), 4);
					for (int b : block) {
						offDiagonal += a != b ? w.get(a, column) * s.get(a, b) * w.get(b, column) : 0;
					}
				}
				double c2 = offDiagonal / (squares * squares - fourths);
				c = Math.sqrt(c2);
				rhoA.set(0, column, squares * squares * c2);
			}
			double sum = 0, squared = 0;
			for (int row : block) {
				double loading = c > 0 ? c * w.get(row, column) : loadings.get(row, column);
				consistentLoadings.set(row, column, loading);
				sum += loading;
				squared += loading * loading;
			}
			ave.set(0, column, squared / block.length);
			composite.set(0, column, sum * sum / (sum * sum + block.length - squared));
		}
		Matrix<ILatentVariable, ILatentVariable> corrected = correlations.emptyLike();
		correlations.forEach((int i, int j, double value) -> corrected.set(i, j,
				i == j ? 1 : value / Math.sqrt(rhoA.get(0, i) * rhoA.get(0, j))));
		Matrix<ILatentVariable, ILatentVariable> paths = MatrixOps.computeInnerLoadings(relations, corrected);
		Matrix<String, ILatentVariable> r2 = new Matrix<>(List.of("R²"), relations.getColumnHeaders(), Double.NaN);
		for (int target = 0; target < relations.columns(); target++) {
			if (relations.indicesRelatedTo(target).length > 0) {
				r2.set(0, target, MatrixOps.rSquared(corrected, relations.indicesRelatedTo(target), target));
			}
		}
		r.setRhoA(rhoA);
		r.setLatentCovariance(corrected);
		r.setPathCoefficients(paths);
		r.setLoadings(consistentLoadings);
		r.setOuterLoadings(consistentLoadings);
		r.setR2(r2);
		r.setEffectSizes(MatrixOps.computeEffectSizes(relations, corrected));
		r.setTotalEffects(MatrixOps.multiplyRelations(relations, paths));
		r.setAverageVariance(ave);
		r.setCompositeReliability(composite);
		// The standard errors of the PLS paths do not hold for the corrected ones.
		r.setInnerStdErrors(null);
	}

	/** Mode A, or automatic with reflective indicators (as PLS weights the block). */
	private static boolean isReflective(IndicatorMatrix<IManifestVariable, ILatentVariable> indicators, int column) {
		MeasurementModelWeightingMode mode = indicators.getColumnHeader(column).getMeasurementModelWeightingMode();
		return mode == MeasurementModelWeightingMode.MODE_A
				|| mode == MeasurementModelWeightingMode.AUTOMATIC && indicators.getReflectiveIndices(column).length > 0;
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, PlsResult> buildReport(ModelSubset subset, PlsResult result, ModelFileSettings settings) {
		return new BootstrapAlgorithm(AlgorithmPlugin.PLSC, activeDataSet, subset, result, settings);
	}
}
