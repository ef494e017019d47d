package com.solrirel.analysis.regression.algorithms.nca;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.analysis.regression.algorithms.ncapermutation.NcaPermutationResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.report.StoredChartPoint;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.math.util.PathModelStatistics;
import com.solrirel.math.statistics.Permutations;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.RegressionModelInput;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** NCA's ceilings of a small data set worked out by hand, and the permutation test against permutations redrawn here. */
class NcaAlgorithmTest {

	private final ModelFixture model = new ModelFixture(EditorType.MULTIPLE_REGRESSION);
	private final RegressionModelInput factory;

	NcaAlgorithmTest() {
		Node y = model.node(ModelType.REGRESSION_DEPENDENT_VARIABLE, "y");
		for (String x : List.of("x1", "x2")) {
			model.connect(model.node(ModelType.REGRESSION_INDEPENDENT_VARIABLE, x), y, ModelType.CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE);
		}
		factory = new RegressionModelInput(model.root());
	}

	private RegressionInput input(double[] x1, double[] x2, double[] y) {
		List<IManifestVariable> mvs = factory.getManifestVariables();
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, y.length).mapToObj(Integer::toString).toList(), mvs);
		data.setColumn(0, x1);
		data.setColumn(1, x2);
		data.setColumn(2, y);
		return (RegressionInput) factory.createInput(data, null);
	}

	@SuppressWarnings("unchecked")
	private static <R extends AnalysisResult> AbstractAlgorithm<RegressionInput, R> algorithm(AlgorithmPlugin plugin) {
		return (AbstractAlgorithm<RegressionInput, R>) plugin.prepareAlgorithm();
	}

	@Test
	void ceilingsOfASmallDataSet() {
		// peers of x1: (0, 1), (1, 3), (3, 4); scope 4 x 4
		double[] x1 = { 0, 0, 1, 2, 3, 4, 4 }, y = { 0, 1, 3, 2, 4, 1, 2 };
		ModelFileSettings settings = new ModelFileSettings();
		settings.getNcaAlgorithmSettings().setNumberOfSteps(4);
		RegressionInput input = input(x1, new double[] { 1, 2, 3, 4, 5, 6, 7 }, y);
		NcaResult r = NcaAlgorithmTest.<NcaResult>algorithm(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS).execute(input, settings, ProgressListener.none());

		CeilingLine ce = r.getCeilings().get("x1")[0], cr = r.getCeilings().get("x1")[1];
		assertArrayEquals(new double[][] { { 0, 1 }, { 1, 3 }, { 3, 4 } }, ce.getPeers());
		// ceiling zone (4 - 1) * 1 + (4 - 3) * 2 = 5
		assertEquals(5.0 / 16, r.effectSizeTable().get(0, 0), 1e-12);
		// x reaches ymax at 3, the ceiling at xmin is 1: 1 x 4 + 1 x 4 - 1 x 1
		assertArrayEquals(new double[] { 5.0 / 16, 100, 0, 7, Double.NaN, Double.NaN, 25, 25, 7, 700.0 / 16 }, r.ceilingTable(0).getRowValues(0), 1e-12);
		String nn = PathModelStatistics.text(Messages.Nca_nn);
		assertEquals(List.of(nn, nn, "25.000", "25.000", "75.000"),
				IntStream.range(0, 5).mapToObj(k -> r.bottleneckTable(0, true).getValue(k, 1)).toList());

		// least squares through the peers
		double mx = 4.0 / 3, my = 8.0 / 3, b = ((0 - mx) * (1 - my) + (1 - mx) * (3 - my) + (3 - mx) * (4 - my))
				/ ((0 - mx) * (0 - mx) + (1 - mx) * (1 - mx) + (3 - mx) * (3 - mx)), a = my - b * mx;
		assertEquals(b, cr.getSlope(), 1e-12);
		assertEquals(a, cr.getIntercept(), 1e-12);
		double zone = 0, h = 4e-5;
		for (double x = h / 2; x < 4; x += h) {
			zone += h * (4 - Math.min(4, Math.max(0, a + b * x)));
		}
		assertEquals(zone / 16, cr.getEffectSize(), 1e-6);
		// (1, 3) lies above the line
		assertEquals(1, cr.getAboveCeiling());
		assertEquals(600.0 / 7, cr.getAccuracy(), 1e-12);

		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS).settings(settings)
				.graphicModel(model.root()).project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(factory).build();
		AlgorithmReport report = algorithm(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS).analyze(input, settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.Nca_ceiling_line_effect_size, Messages.Nca_CE_FDH_bottlenecktables,
				Messages.Nca_CR_FDH_bottlenecktables, Messages.Nca_corner_tables, Messages.Nca_charts),
				report.getSections().stream().map(ReportSection::getTitleKey).toList());
		// the ceiling-line chart of x1: the cases, CE-FDH's ceiling over them; the effect size on the drawn path
		StoredChartPlot[] plots = report.getSections().get(5).getCharts().get(0).getChart().getPlots();
		assertArrayEquals(x1, Arrays.stream(plots[0].getPoints()).mapToDouble(StoredChartPoint::getX).toArray());
		assertArrayEquals(y, Arrays.stream(plots[0].getPoints()).mapToDouble(StoredChartPoint::getY).toArray());
		assertArrayEquals(Arrays.stream(x1).map(ce::ceiling).toArray(), Arrays.stream(plots[1].getPoints()).mapToDouble(StoredChartPoint::getY).toArray());
		assertEquals(List.of("SCATTER", "LINE", "LINE"), Arrays.stream(plots).map(StoredChartPlot::getType).toList());
		assertEquals(5.0 / 16, ModelFixture.decorated(report, DecoratorType.INDEPENDENT, Messages.Nca_CE_FDH_effect_size.name(), null, "x1", "y")[0], 1e-12);
	}

	@Test
	void permutationPValuesOnTheFixedSeed() {
		Random random = new Random(3);
		double[] x1 = new double[30], x2 = new double[30], y = new double[30];
		for (int i = 0; i < 30; i++) {
			x1[i] = random.nextDouble();
			x2[i] = random.nextDouble();
			y[i] = x1[i] * random.nextDouble();
		}
		ModelFileSettings settings = new ModelFileSettings();
		settings.getNcaPermutationAlgorithmSettings().setSamples(200);
		NcaPermutationResult r = NcaAlgorithmTest.<NcaPermutationResult>algorithm(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS_PERMUTATION)
				.execute(input(x1, x2, y), settings, ProgressListener.none());

		long[] seeds = RandomSource.fixed().createSeeds(200);
		for (double[] x : List.of(x1, x2)) {
			double d = ceFdhEffectSize(x, y);
			long count = IntStream.range(0, 200).filter(s -> {
				int[] order = Permutations.permutation(seeds[s], 0, 30);
				return ceFdhEffectSize(x, IntStream.range(0, 30).mapToDouble(i -> y[order[i]]).toArray()) >= d - 1e-12;
			}).count();
			assertEquals(count / 200.0, r.pValue(x == x1 ? 0 : 1, 0), 1e-12);
		}
		assertEquals(0, r.pValue(0, 0), 1e-12);
	}

	/** The area above max{y_j : x_j <= x} over the scope, summed between the sorted x values. */
	private static double ceFdhEffectSize(double[] x, double[] y) {
		double[] xs = IntStream.range(0, x.length).mapToDouble(i -> x[i]).sorted().toArray();
		double yMin = IntStream.range(0, y.length).mapToDouble(i -> y[i]).min().orElseThrow();
		double yMax = IntStream.range(0, y.length).mapToDouble(i -> y[i]).max().orElseThrow(), zone = 0;
		for (int k = 0; k + 1 < xs.length; k++) {
			double at = xs[k];
			zone += (xs[k + 1] - at) * (yMax - IntStream.range(0, x.length).filter(i -> x[i] <= at).mapToDouble(i -> y[i]).max().orElseThrow());
		}
		return zone / ((xs[xs.length - 1] - xs[0]) * (yMax - yMin));
	}
}
