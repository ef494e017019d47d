package com.solrirel.analysis.cbsem;

import static com.solrirel.analysis.cbsem.CbsemFixture.A;
import static com.solrirel.analysis.cbsem.CbsemFixture.B;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote.check.CbsemBasicReport;
import com.solrirel.analysis.activation.remote.check.CbsemResult;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.cbsem.algorithms.measurementinvariance.CbsemMeasurementInvarianceAlgorithm.Sequence;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.analysis.cbsem.algorithms.modelcomparison.CbsemModelComparisonFactory.Comparison;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.CbsemModelInput;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.stat.correlation.Covariance;
import org.junit.jupiter.api.Test;

/** CB-SEM in two data groups at once: multigroup analysis and the measurement invariance sequence. */
class CbsemMultigroupTest {

	private static final int N = 150, SPLIT = 70;
	private final CbsemFixture fixture = new CbsemFixture();
	private final ModelFileSettings settings = new ModelFileSettings();

	/** Group B's indicators differ from A's in scale and level. */
	private static double[][] data(int indicators) {
		double[][] data = CbsemFixture.data(N, new int[indicators], 11);
		for (int i = SPLIT; i < N; i++) {
			for (int j = 0; j < indicators; j++) {
				data[i][j] = data[i][j] * (1 + 0.2 * j) + 0.5 * j;
			}
		}
		return data;
	}

	@Test
	@SuppressWarnings("unchecked")
	void configuralEstimatesAreEachGroupsOwn() {
		fixture.construct("X", true);
		double[][] data = data(3);
		settings.getCbsemMgaAlgorithmSettings().setReferenceGroup(A);
		settings.getCbsemMgaAlgorithmSettings().setGroups(Set.of(A, B));
		CbsemResult mga = (CbsemResult) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_MGA.prepareAlgorithm())
				.execute(fixture.analysis(data, SPLIT), settings, ProgressListener.none());
		CbsemResult a = single(Arrays.copyOfRange(data, 0, SPLIT)), b = single(Arrays.copyOfRange(data, SPLIT, N));
		Matrix<String, String> all = mga.parameterTable(false);
		for (String parameter : a.parameterTable(false).getRowHeaders()) {
			assertEquals(value(a, parameter), all.get(all.getRowIndex(parameter + " (A)"), 0), 1e-6, parameter);
			assertEquals(value(b, parameter), all.get(all.getRowIndex(parameter + " (B)"), 0), 1e-6, parameter);
		}
		assertEquals(a.getChiSquare() + b.getChiSquare(), mga.getChiSquare(), 1e-6);
		// on the drawn model each group's estimates are a segment of its own
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.CBSEM_MGA, "model");
		report.setGraphicModel(fixture.model.root());
		CbsemBasicReport.decorate(report, mga, new ArrayList<>(), null);
		assertEquals(List.of("A", "B"), report.getSegments());
		assertEquals(value(b, "X -> x2"), ModelFixture.decorated(report, DecoratorType.OUTER_MODEL,
				Messages.CbsemBasicAlgorithm_outer_weights_loadings.name(), 1, "X", "x2")[0], 1e-6);
	}

	@Test
	@SuppressWarnings("unchecked")
	void invarianceSequenceComparesEachModelWithTheOneBefore() {
		fixture.construct("X", true);
		settings.getCbsemMeasurementInvarianceAlgorithmSettings().setGroups(Set.of(A, B));
		settings.getCbsemMeasurementInvarianceAlgorithmSettings().setStrict(false);
		CbsemAnalysis analysis = fixture.analysis(data(3), SPLIT);
		Sequence sequence = (Sequence) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_MEASUREMENT_INVARIANCE
				.prepareAlgorithm()).execute(analysis, settings, ProgressListener.none());
		assertEquals(Arrays.asList(MeasurementInvarianceSetup.sequence(false)), sequence.setups());
		// 2 x (6 covariances + 3 means) moments; configural 2 x 9 parameters; metric: 2 loadings equal;
		// scalar: 3 intercepts equal, B's construct mean free; then B's mean 0 too
		int[] df = { 0, 2, 4, 5 };
		Matrix<String, String> comparison = sequence.comparison();
		assertEquals(0, sequence.fits().get(0).getChiSquare(), 1e-8);
		for (int k = 0; k < 4; k++) {
			assertEquals(df[k], sequence.fits().get(k).getDegreesOfFreedom());
			if (k > 0) {
				double difference = sequence.fits().get(k).getChiSquare() - sequence.fits().get(k - 1).getChiSquare();
				assertEquals(difference, comparison.get(k, 4), 1e-12);
				assertEquals(df[k] - df[k - 1], comparison.get(k, 5));
				assertEquals(1 - new ChiSquaredDistribution(df[k] - df[k - 1]).cumulativeProbability(difference), comparison.get(k, 6), 1e-12);
			}
		}
		// the multigroup model comparison of the configural (1) and metric (2) setups tests the same difference
		settings.getCbsemModelComparisonAlgorithmSettings().setGroups(Set.of(A, B));
		settings.getCbsemModelComparisonAlgorithmSettings().setSetup2(MeasurementInvarianceSetup.MODEL2);
		Matrix<String, String> models = ((Comparison) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON
				.prepareAlgorithm()).execute(analysis, settings, ProgressListener.none())).table();
		assertEquals(comparison.get(1, 4), models.get(1, 9), 1e-9);
		assertEquals(2, models.get(1, 10));
		// its report names no comparison model file, also when the model comparison has one
		settings.getCbsemModelComparisonAlgorithmSettings().setComparisonModelFileName("other");
		TranslationLoader.load(SupportedLocale.ENGLISH);
		assertFalse(settings.getCbsemModelComparisonAlgorithmSettings().getHumanReadableSettings(AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON)
				.getRowHeaders().contains(Messages.ModelComparison_Comparison_model_file.translation()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void nestedModelsAreComparedByTheirLikelihoodRatio() {
		// model 1: X -> Y free; model 2 (the comparison model file): the path fixed to 0
		fixture.path(fixture.construct("X", true), fixture.construct("Y", true));
		CbsemFixture other = new CbsemFixture();
		Node x = other.construct("X", true), y = other.construct("Y", true);
		other.path(x, y);
		other.model.root().getConnections(ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV).get(0).setSourceState(ConnectionState.of("0"));
		double[][] data = CbsemFixture.data(N, new int[] { 0, 0, 0, 1, 1, 1 }, 5);
		CbsemAnalysis analysis = fixture.analysis(data);
		analysis.setComparisonModels(name -> "other".equals(name) ? new CbsemModelInput(other.model.root(), null).pathModel() : null);
		settings.getCbsemModelComparisonAlgorithmSettings().setComparisonModelFileName("other");
		Comparison comparison = (Comparison) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.CBSEM_MODELCOMPARISON
				.prepareAlgorithm()).execute(analysis, settings, ProgressListener.none());
		// without the path the blocks are independent and each just identified: Σ = diag(S_XX, S_YY), χ² = n ln(|S_XX| |S_YY| / |S|)
		RealMatrix s = new Covariance(data, false).getCovarianceMatrix();
		double chi2 = N * Math.log(det(s.getSubMatrix(0, 2, 0, 2)) * det(s.getSubMatrix(3, 5, 3, 5)) / det(s));
		assertEquals(chi2, comparison.model2().getChiSquare(), 1e-6);
		assertEquals(9, comparison.model2().getDegreesOfFreedom());
		Matrix<String, String> table = comparison.table();
		double difference = chi2 - comparison.model1().getChiSquare();
		assertEquals(difference, table.get(1, 9), 1e-6);
		assertEquals(1, table.get(1, 10));
		assertEquals(1 - new ChiSquaredDistribution(1).cumulativeProbability(difference), table.get(1, 11), 1e-6);
	}

	private static double det(RealMatrix matrix) {
		return new LUDecomposition(matrix).getDeterminant();
	}

	private CbsemResult single(double[][] data) {
		return ValidationModels.getInstance().runValidation(fixture.analysis(data), new ModelFileSettings(), ProgressListener.none());
	}

	private static double value(CbsemResult result, String parameter) {
		Matrix<String, String> table = result.parameterTable(false);
		return table.get(table.getRowIndex(parameter), 0);
	}
}
