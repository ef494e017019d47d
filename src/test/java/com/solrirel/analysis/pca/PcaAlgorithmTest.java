package com.solrirel.analysis.pca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.PcaComponentSelectionMethod;
import com.solrirel.api.enums.PcaRotationMethod;
import com.solrirel.api.report.StoredChartPoint;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PcaAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.CbsemModelInput;
import com.solrirel.model.graphic.Node;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.junit.jupiter.api.Test;

/** PCA of a drawn CB-SEM model's four indicators of one construct (two pairs sharing a factor) against computations in the test. */
class PcaAlgorithmTest {

	private static final int N = 60, P = 4;
	private final ModelFixture model = new ModelFixture(EditorType.CBSEM);
	private final CbsemModelInput factory;
	private final double[][] x = new double[N][P];
	private final ModelFileSettings settings = new ModelFileSettings();
	private final PcaAlgorithmSettings s = settings.getCbsemPcaAlgorithmSettings();

	PcaAlgorithmTest() {
		Node construct = model.node(ModelType.CBSEM_LATENT_VARIABLE, "F");
		IntStream.rangeClosed(1, P).forEach(j -> model.connect(construct, model.node(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, "x" + j),
				ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV));
		factory = new CbsemModelInput(model.root(), null);
		Random random = new Random(11);
		for (double[] row : x) {
			double f = random.nextGaussian(), g = random.nextGaussian();
			for (int j = 0; j < P; j++) {
				row[j] = (j < 2 ? f : 0.6 * g + 0.3 * f) + 0.5 * random.nextGaussian();
			}
		}
		s.setParallelAnalysisRepetitions(20);
	}

	private AbstractAnalysis input() {
		List<IManifestVariable> mvs = factory.getManifestVariables();
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, N).mapToObj(Integer::toString).toList(), mvs);
		IntStream.range(0, N).forEach(i -> data.setRow(i, x[i]));
		return factory.createInput(data, null);
	}

	@SuppressWarnings("unchecked")
	private PcaResult run() {
		return ((AbstractAlgorithm<AbstractAnalysis, PcaResult>) AlgorithmPlugin.CBSEM_PCA.prepareAlgorithm()).execute(input(), settings,
				ProgressListener.none());
	}

	/** Pearson correlations of the columns. */
	private static double[][] correlations(double[][] data) {
		int n = data.length, p = data[0].length;
		double[][] z = new double[p][n];
		for (int j = 0; j < p; j++) {
			int col = j;
			double mean = Arrays.stream(data).mapToDouble(r -> r[col]).average().orElseThrow();
			double sd = Math.sqrt(Arrays.stream(data).mapToDouble(r -> (r[col] - mean) * (r[col] - mean)).sum());
			z[j] = Arrays.stream(data).mapToDouble(r -> (r[col] - mean) / sd).toArray();
		}
		double[][] r = new double[p][p];
		for (int i = 0; i < p; i++) {
			for (int j = 0; j < p; j++) {
				int a = i, b = j;
				r[i][j] = IntStream.range(0, n).mapToDouble(k -> z[a][k] * z[b][k]).sum();
			}
		}
		return r;
	}

	@Test
	void eigenvaluesAndLoadingsDecomposeTheCorrelations() {
		s.setSelectionMethod(PcaComponentSelectionMethod.MANUAL);
		s.setManualNumberOfComponents(P);
		PcaResult r = run();
		double[][] c = correlations(x);
		double[] lambda = r.getEigenvalues();
		assertEquals(P, Arrays.stream(lambda).sum(), 1e-10);
		// R = Σ_k l_k l_k' with l_k the loadings of component k; R l_k = λ_k l_k, descending λ
		for (int i = 0; i < P; i++) {
			for (int j = 0; j < P; j++) {
				int a = i, b = j;
				assertEquals(c[i][j], IntStream.range(0, P).mapToDouble(k -> r.getLoadings()[a][k] * r.getLoadings()[b][k]).sum(), 1e-10);
			}
		}
		for (int k = 0; k < P; k++) {
			int comp = k;
			double[] l = Arrays.stream(r.getLoadings()).mapToDouble(row -> row[comp]).toArray();
			double[] rl = Arrays.stream(c).mapToDouble(row -> IntStream.range(0, P).mapToDouble(j -> row[j] * l[j]).sum()).toArray();
			assertArrayEquals(Arrays.stream(l).map(v -> v * lambda[comp]).toArray(), rl, 1e-10);
			assertTrue(k == 0 || lambda[k] <= lambda[k - 1]);
		}
		assertEquals(lambda[1] / P, r.eigenvalueTable().get(1, 1), 1e-12);
	}

	@Test
	void varimaxKeepsTheCommunalities() {
		s.setSelectionMethod(PcaComponentSelectionMethod.MANUAL);
		s.setManualNumberOfComponents(2);
		s.setRotationMethod(PcaRotationMethod.VARIMAX);
		PcaResult r = run();
		double[] before = Arrays.stream(r.getLoadings()).mapToDouble(row -> row[0] * row[0] + row[1] * row[1]).toArray();
		double[] after = Arrays.stream(r.getRotatedLoadings()).mapToDouble(row -> row[0] * row[0] + row[1] * row[1]).toArray();
		assertArrayEquals(before, after, 1e-10);
		assertTrue(variance(r.getRotatedLoadings()) > variance(r.getLoadings()));

		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.CBSEM_PCA).settings(settings).graphicModel(model.root())
				.project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(factory).build();
		@SuppressWarnings("unchecked")
		AlgorithmReport report = ((AbstractAlgorithm<AbstractAnalysis, PcaResult>) AlgorithmPlugin.CBSEM_PCA.prepareAlgorithm())
				.analyze(input(), settings, context, ProgressListener.none());
		List<ReportSection> sections = report.getSections();
		assertEquals(List.of(Messages.Report_settings, Messages.Report_final_results, Messages.PcaAlgorithm_kmo_statistics, Messages.PcaAlgorithm_scree_plot),
				sections.stream().map(ReportSection::getTitleKey).toList());
		// the scree plot's first line: the eigenvalues over the components; the drawn indicators' rotated loadings
		StoredChartPoint[] scree = sections.get(3).getCharts().get(0).getChart().getPlots()[0].getPoints();
		assertEquals(List.of(1.0, 2.0, 3.0, 4.0), Arrays.stream(scree).map(StoredChartPoint::getX).toList());
		assertArrayEquals(r.getEigenvalues(), Arrays.stream(scree).mapToDouble(StoredChartPoint::getY).toArray(), 1e-12);
		assertEquals(r.getRotatedLoadings()[2][1],
				ModelFixture.decorated(report, DecoratorType.INDICATOR, r.loadingTable(true).getColumnHeader(1), null, "x3")[0], 1e-12);
	}

	/** The varimax criterion: the summed variances of the columns' squared loadings. */
	private static double variance(double[][] loadings) {
		return IntStream.range(0, 2).mapToDouble(k -> {
			double[] sq = Arrays.stream(loadings).mapToDouble(row -> row[k] * row[k]).toArray();
			double mean = Arrays.stream(sq).average().orElseThrow();
			return Arrays.stream(sq).map(v -> (v - mean) * (v - mean)).sum();
		}).sum();
	}

	@Test
	void parallelAnalysisOnTheFixedSeed() {
		s.setParallelAnalysisPercentile(0.9);
		PcaResult r = run();
		long[] seeds = RandomSource.fixed().createSeeds(20);
		double[][] drawn = new double[20][];
		for (int b = 0; b < 20; b++) {
			Random random = new Random(seeds[b]);
			double[][] data = new double[N][P];
			for (double[] row : data) {
				Arrays.setAll(row, j -> random.nextGaussian());
			}
			double[] values = new EigenDecomposition(MatrixUtils.createRealMatrix(correlations(data))).getRealEigenvalues();
			Arrays.sort(values);
			drawn[b] = values;
		}
		for (int k = 0; k < P; k++) {
			int index = P - 1 - k;
			double[] values = Arrays.stream(drawn).mapToDouble(v -> v[index]).sorted().toArray();
			assertEquals(Arrays.stream(values).average().orElseThrow(), r.getParallelAnalysis()[0][k], 1e-10);
			// the 18th of 20: 90 % of the values at or below it
			assertEquals(values[17], r.getParallelAnalysis()[1][k], 1e-10);
		}
		int retained = 0;
		while (retained < P && r.getEigenvalues()[retained] > r.getParallelAnalysis()[1][retained]) {
			retained++;
		}
		assertEquals(retained, r.getParallelAnalysisComponents());
		assertEquals(Math.max(1, retained), r.getLoadings()[0].length);
	}
}
