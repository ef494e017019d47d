package com.solrirel.analysis.activation.remote.check;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.cbsem.CbsemFixture;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;

import java.io.File;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

/**
 * The CB-SEM entry of the Calculate menu on drawn models (constructs with three indicators, each
 * with its error term, the first loading fixed to 1), checked against the ML discrepancy
 * F = ln|Σ| + tr(SΣ⁻¹) - ln|S| - p written out here (S divided by n, χ² = n F).
 */
class CbsemEstimationTest {

	private final CbsemFixture fixture = new CbsemFixture();
	private final ModelFileSettings settings = new ModelFileSettings();
	private AbstractAnalysis analysis;

	@Test
	void oneFactorReproducesTheSampleCovariancesExactly() {
		fixture.construct("X", true);
		double[][] data = CbsemFixture.data(60, new int[] { 0, 0, 0 }, 7);
		CbsemResult r = run(data);
		RealMatrix s = covariance(data);
		double s12 = s.getEntry(0, 1), s13 = s.getEntry(0, 2), s23 = s.getEntry(1, 2), psi = s12 * s13 / s23;
		double[] lambda = { 1, s23 / s13, s23 / s12 };
		assertEquals(0, r.getDegreesOfFreedom());
		assertEquals(0, r.getChiSquare(), 1e-8);
		assertEquals(lambda[1], estimate(r, "X -> x2"), 1e-7);
		assertEquals(lambda[2], estimate(r, "X -> x3"), 1e-7);
		assertEquals(psi, estimate(r, "X"), 1e-7);
		for (int j = 0; j < 3; j++) {
			assertEquals(s.getEntry(j, j) - lambda[j] * lambda[j] * psi, estimate(r, "e_x" + (j + 1)), 1e-7);
		}
		// at exact fit the Hessian of n F / 2 is the information: its inverse holds the squared standard errors
		double[] theta = r.getEstimates();
		ToDoubleFunction<double[]> f = t -> {
			RealMatrix l = MatrixUtils.createColumnRealMatrix(new double[] { 1, t[0], t[1] });
			return discrepancy(s, l.multiply(l.transpose()).scalarMultiply(t[5]).add(MatrixUtils.createRealDiagonalMatrix(new double[] { t[2], t[3], t[4] })));
		};
		assertEquals(List.of("X -> x2", "X -> x3", "e_x1", "e_x2", "e_x3", "X"),
				r.getModel().getParameters().stream().map(ModelSpecification.Parameter::getCaption).toList());
		RealMatrix hessian = MatrixUtils.createRealMatrix(6, 6);
		double h = 1e-4;
		for (int a = 0; a < 6; a++) {
			for (int b = 0; b < 6; b++) {
				hessian.setEntry(a, b, 30 * (f.applyAsDouble(shift(theta, a, h, b, h)) - f.applyAsDouble(shift(theta, a, h, b, -h))
						- f.applyAsDouble(shift(theta, a, -h, b, h)) + f.applyAsDouble(shift(theta, a, -h, b, -h))) / (4 * h * h));
			}
		}
		RealMatrix covariance = new LUDecomposition(hessian).getSolver().getInverse();
		for (int k = 0; k < 6; k++) {
			assertEquals(Math.sqrt(covariance.getEntry(k, k)), r.getStandardErrors()[k], 1e-4 * r.getStandardErrors()[k]);
		}
	}

	@Test
	void pathModelIsAtTheMinimumOfTheDiscrepancy() {
		fixture.path(fixture.construct("X", true), fixture.construct("Y", true));
		double[][] data = CbsemFixture.data(200, new int[] { 0, 0, 0, 1, 1, 1 }, 7);
		CbsemResult r = run(data);
		RealMatrix s = covariance(data);
		// Λ, β, Var X, Var ζ_Y, Θ: 4 + 1 + 2 + 6 = 13 parameters for 21 moments
		assertEquals(8, r.getDegreesOfFreedom());
		assertAtTheMinimum(r, s);
		// independence model: the variances alone
		double nullChi = 200 * (IntStream.range(0, 6).mapToDouble(j -> Math.log(s.getEntry(j, j))).sum() - Math.log(new LUDecomposition(s).getDeterminant()));
		assertEquals(1 - Math.max(r.getChiSquare() - 8, 0) / Math.max(nullChi - 15, r.getChiSquare() - 8), r.getCfi(), 1e-9);
		assertEquals(Math.sqrt(Math.max(r.getChiSquare() - 8, 0) / (8 * 200)), r.getRmsea(), 1e-9);
		assertTrue(r.isConverged());
		// the entry's report: settings, estimates, model matrices, R² and effects, fit, covariances and iterations
		assertEquals(List.of(Messages.Report_settings, Messages.CbsemBasicAlgorithm_parameter_estimates, Messages.CbsemBasicAlgorithm_matrix,
				Messages.Report_final_results, Messages.Report_quality_criteria, Messages.Report_interim_results),
				algorithm().analyze(analysis, settings, context().build(), ProgressListener.none()).getSections().stream().map(ReportSection::getTitleKey).toList());
	}

	@Test
	void errorCovarianceWithinAConstructIsEstimated() {
		fixture.path(fixture.construct("X", true), fixture.construct("Y", true));
		List<Node> errors = fixture.model.root().getNodes(ModelType.CBSEM_ERROR_TERM).stream().filter(e -> e.getName().matches("e_x[12]")).toList();
		fixture.model.connect(errors.get(0), errors.get(1), ModelType.CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM);
		double[][] data = CbsemFixture.data(200, new int[] { 0, 0, 0, 1, 1, 1 }, 7);
		CbsemResult r = run(data);
		// identified through the path X -> Y (at the start values' path 0 X's block alone is not): 14 parameters
		assertEquals(7, r.getDegreesOfFreedom());
		assertAtTheMinimum(r, covariance(data), "e_x1 <-> e_x2");
	}

	@Test
	void theDrawnModelShowsTheEstimatesOfTheTables() {
		fixture.path(fixture.construct("X", true), fixture.construct("Y", true));
		analysis = fixture.analysis(CbsemFixture.data(200, new int[] { 0, 0, 0, 1, 1, 1 }, 7));
		AlgorithmReport report = algorithm().analyze(analysis, settings, context().graphicModel(fixture.model.root()).build(), ProgressListener.none());
		List<HeaderMatrix> tables = report.getSections().stream().filter(s -> s.getTitleKey() == Messages.CbsemBasicAlgorithm_parameter_estimates)
				.findFirst().orElseThrow().getMatrices();
		Matrix<?, ?> estimates = (Matrix<?, ?>) tables.get(0), standardized = (Matrix<?, ?>) tables.get(1);
		int path = estimates.getRowIndex("X -> Y"), loading = estimates.getRowIndex("X -> x2");
		assertArrayEquals(new double[] { estimates.get(path, 0), estimates.get(path, 3) },
				ModelFixture.decorated(report, DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients.name(), null, "X", "Y"));
		assertEquals(standardized.get(path, 0),
				ModelFixture.decorated(report, DecoratorType.INNER_MODEL, Messages.CbsemBasicAlgorithm_path_coefficients_stand.name(), null, "X", "Y")[0]);
		assertArrayEquals(new double[] { estimates.get(loading, 0), estimates.get(loading, 3) },
				ModelFixture.decorated(report, DecoratorType.OUTER_MODEL, Messages.CbsemBasicAlgorithm_outer_weights_loadings.name(), null, "X", "x2"));
		// the residual variances of an indicator and of the endogenous construct on their error terms
		for (String[] error : new String[][] { { "e_y1", "e_y1" }, { "e_Y", "Y" } }) {
			int row = estimates.getRowIndex(error[1]);
			assertArrayEquals(new double[] { estimates.get(row, 0), estimates.get(row, 3) },
					ModelFixture.decorated(report, DecoratorType.ERROR_TERM, Messages.CbsemBasicAlgorithm_outer_model_error_terms.name(), null, error[0]));
		}
	}

	@Test
	void modelWithoutAScaleIsRefused() {
		fixture.construct("X", false);
		AnalysisException refusal = assertThrows(AnalysisException.class, () -> run(CbsemFixture.data(60, new int[] { 0, 0, 0 }, 7)));
		assertEquals(Messages.CbsemBasicAlgorithm_model_not_identified, refusal.getMessageKey());
	}

	private CbsemResult run(double[][] data) {
		analysis = fixture.analysis(data);
		return (CbsemResult) algorithm().execute(analysis, settings, ProgressListener.none());
	}

	private AnalysisContext.AnalysisContextBuilder context() {
		return AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.CBSEM_BASIC).settings(settings).project(new Project(new File("data")))
				.data(new DataFileSettings());
	}

	@SuppressWarnings("unchecked")
	private static AbstractAlgorithm<AbstractAnalysis, AnalysisResult> algorithm() {
		return (AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_BASIC.prepareAlgorithm();
	}

	private static RealMatrix covariance(double[][] data) {
		RealMatrix x = MatrixUtils.createRealMatrix(data);
		int n = data.length;
		for (int j = 0; j < x.getColumnDimension(); j++) {
			double mean = java.util.Arrays.stream(x.getColumn(j)).average().getAsDouble();
			for (int i = 0; i < n; i++) {
				x.addToEntry(i, j, -mean);
			}
		}
		return x.transpose().multiply(x).scalarMultiply(1.0 / n);
	}

	/** The model X -> Y (Θ with the error covariance of x1 and x2 if named) at the minimum of F (as the stop criteria reach it), χ² = n F. */
	private static void assertAtTheMinimum(CbsemResult r, RealMatrix s, String... errorCovariance) {
		List<String> names = new java.util.ArrayList<>(List.of("X -> x2", "X -> x3", "Y -> y2", "Y -> y3", "X -> Y", "X", "Y", "e_x1", "e_x2", "e_x3",
				"e_y1", "e_y2", "e_y3"));
		names.addAll(List.of(errorCovariance));
		double[] theta = names.stream().mapToDouble(name -> estimate(r, name)).toArray();
		ToDoubleFunction<double[]> f = t -> {
			RealMatrix l = MatrixUtils.createRealMatrix(new double[][] { { 1, 0 }, { t[0], 0 }, { t[1], 0 }, { 0, 1 }, { 0, t[2] }, { 0, t[3] } });
			// η = (X, βX + ζ): Cov η = [[ψX, βψX], [βψX, β²ψX + ψY]]
			RealMatrix eta = MatrixUtils.createRealMatrix(new double[][] { { t[5], t[4] * t[5] }, { t[4] * t[5], t[4] * t[4] * t[5] + t[6] } });
			RealMatrix errors = MatrixUtils.createRealDiagonalMatrix(java.util.Arrays.copyOfRange(t, 7, 13));
			for (int k = 13; k < t.length; k++) {
				errors.setEntry(0, 1, t[k]);
				errors.setEntry(1, 0, t[k]);
			}
			return discrepancy(s, l.multiply(eta).multiply(l.transpose()).add(errors));
		};
		assertEquals(200 * f.applyAsDouble(theta), r.getChiSquare(), 1e-8);
		for (int k = 0; k < theta.length; k++) {
			double h = 1e-5;
			double slope = (f.applyAsDouble(shift(theta, k, h, k, 0)) - f.applyAsDouble(shift(theta, k, -h, k, 0))) / (2 * h);
			assertEquals(0, slope, 1e-5, names.get(k));
		}
	}

	private static double discrepancy(RealMatrix s, RealMatrix sigma) {
		return Math.log(new LUDecomposition(sigma).getDeterminant()) + new LUDecomposition(sigma).getSolver().getInverse().multiply(s).getTrace()
				- Math.log(new LUDecomposition(s).getDeterminant()) - s.getRowDimension();
	}

	private static double[] shift(double[] theta, int a, double da, int b, double db) {
		double[] shifted = theta.clone();
		shifted[a] += da;
		shifted[b] += db;
		return shifted;
	}

	private static double estimate(CbsemResult r, String caption) {
		Matrix<String, String> table = r.parameterTable(false);
		return table.get(table.getRowIndex(caption), 0);
	}
}
