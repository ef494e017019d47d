package com.solrirel.analysis.pls.algorithms.ordpls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.bootstrapping.BootstrappingResult;
import com.solrirel.analysis.pls.algorithms.ordbootstrapping.OrdBootstrappingAlgorithm;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.PlsModelInput;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.analysis.integration.SimpsonIntegrator;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.jupiter.api.Test;

/**
 * Ordinal PLS and its bootstrapping on a drawn model X -> Z, Y -> Z whose data file marks x1 and y1
 * ordinal (five categories) and z1 metric; the polychoric and polyserial correlations against the
 * correlation of normal variables cut at known thresholds and against closed forms.
 */
class OrdPlsAlgorithmTest {

	private static final double[] CUTS = { -1.2, -0.4, 0.3, 1.1 };
	private static final int N = 120;

	/** 1 … 5: the category of v between the cuts. */
	private static double category(double v) {
		return 1 + Arrays.stream(CUTS).filter(c -> v > c).count();
	}

	@Test
	void polychoricAndPolyserialRecoverTheCorrelationOfCutNormals() {
		Random random = new Random(5);
		int n = 4000;
		double[] x = new double[n], y = new double[n], xc = new double[n], yc = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = random.nextGaussian();
			y[i] = 0.6 * x[i] + 0.8 * random.nextGaussian();
			xc[i] = category(x[i]);
			yc[i] = category(y[i]);
		}
		assertEquals(0.6, PolychoricCorrelation.polychoric(xc, yc, null), 0.04);
		assertEquals(0.6, PolychoricCorrelation.polyserial(x, yc, null), 0.04);
	}

	@Test
	void tetrachoricOfBalancedMarginsAndTheBivariateNormal() {
		// Both thresholds 0: Φ₂(0, 0; ρ) = 1/4 + asin(ρ) / (2π) meets the share 0.35 of (0, 0) exactly.
		double[] x = new double[100], y = new double[100];
		for (int i = 0; i < 100; i++) {
			x[i] = i < 50 ? 0 : 1;
			y[i] = i < 35 || i >= 85 ? 0 : 1;
		}
		assertEquals(Math.sin(2 * Math.PI * 0.1), PolychoricCorrelation.polychoric(x, y, null), 1e-6);
		// Φ₂(h, k; ρ) = ∫_-∞^h φ(t) Φ((k - ρ t) / √(1 - ρ²)) dt
		NormalDistribution normal = new NormalDistribution();
		for (double rho : new double[] { -0.5, 0.97 }) {
			double s = Math.sqrt(1 - rho * rho);
			double expected = new SimpsonIntegrator(1e-10, 1e-12, 3, 30).integrate(100000,
					t -> normal.density(t) * normal.cumulativeProbability((-0.5 - rho * t) / s), -12, 0.3);
			assertEquals(expected, PolychoricCorrelation.cdf(0.3, -0.5, rho), 1e-8);
		}
	}

	@Test
	void ordinalPlsRunsOnTheDrawnModelWithItsDataFilesScaleTypes() {
		Model m = new Model();
		AlgorithmReport report = analyze(AlgorithmPlugin.ORDPLS, m, new ModelFileSettings());
		ReportSection results = report.getSections().stream().filter(s -> s.getTitleKey() == Messages.Report_final_results)
				.findFirst().orElseThrow();
		Matrix<?, ?> paths = (Matrix<?, ?>) results.getMatrices().get(0);
		double[] x = m.cases.getColumnValues(0), y = m.cases.getColumnValues(1), z = m.cases.getColumnValues(2);
		double rxy = PolychoricCorrelation.polychoric(x, y, null);
		double rxz = PolychoricCorrelation.polyserial(z, x, null), ryz = PolychoricCorrelation.polyserial(z, y, null);
		// Z on X and Y by least squares on the correlations.
		assertEquals((rxz - rxy * ryz) / (1 - rxy * rxy), paths.get(0, 2), 1e-6);
		assertEquals((ryz - rxy * rxz) / (1 - rxy * rxy), paths.get(1, 2), 1e-6);
		// R² of Z from the correlations (there are no scores)
		assertEquals(paths.get(0, 2) * rxz + paths.get(1, 2) * ryz, new OrdPlsAlgorithm(AnalysisOptions.DEFAULT, null)
				.execute(m.subset, new ModelFileSettings(), ProgressListener.none()).getR2().get(0, 2), 1e-6);
	}

	@Test
	void ordinalBootstrapSamplesAreOrdinalPlsOnTheCasesOfTheFixedSeed() {
		Model m = new Model();
		ModelFileSettings settings = new ModelFileSettings();
		settings.getBootstrappingAlgorithmSettings().setSamples(10);
		BootstrappingResult result = new OrdBootstrappingAlgorithm().execute(m.subset, settings, ProgressListener.none());
		Random random = new Random(RandomSource.fixed().createSeeds(1)[0]);
		int[] rows = IntStream.range(0, N).map(i -> random.nextInt(N)).toArray();
		double path = new OrdPlsAlgorithm(AnalysisOptions.DEFAULT, ChinResultAmountEnum.BASIC_BOOTSTRAPPING)
				.execute(m.subset.withRows(m.cases.subMatrixByRows(rows), null), settings, ProgressListener.none())
				.getPathCoefficients().get(0, 2);
		assertEquals(path, result.getSamples().get(Messages.ReportCommons_path_coefficients).get(0, 0), 1e-9);
		assertEquals(0, result.getFailedSamples());
		AlgorithmReport report = analyze(AlgorithmPlugin.ORDBOOTSTRAPPING, m, settings);
		assertTrue(report.getSections().stream().anyMatch(s -> s.getTitleKey() == Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values));
	}

	@SuppressWarnings("unchecked")
	private static AlgorithmReport analyze(AlgorithmPlugin plugin, Model m, ModelFileSettings settings) {
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(plugin).settings(settings).graphicModel(m.model.root())
				.project(new Project(new File("data"))).data(m.data).inputFactory(m.input).build();
		return ((AbstractAlgorithm<ModelSubset, ?>) plugin.prepareAlgorithm()).analyze(m.subset, settings, context, ProgressListener.none());
	}

	/** The drawn model, its data file's settings (scale types) and its cases. */
	private static final class Model {
		final ModelFixture model = new ModelFixture(EditorType.PLS);
		final DataFileSettings data = new DataFileSettings();
		final PlsModelInput input;
		final Matrix<String, IManifestVariable> cases;
		final ModelSubset subset;

		Model() {
			Node[] lvs = { model.node(ModelType.LATENT_VARIABLE, "X"), model.node(ModelType.LATENT_VARIABLE, "Y"),
					model.node(ModelType.LATENT_VARIABLE, "Z") };
			Map<String, IndicatorDetails> details = new LinkedHashMap<>();
			for (int j = 0; j < 3; j++) {
				String name = List.of("x1", "y1", "z1").get(j);
				model.connect(lvs[j], model.node(ModelType.STANDARD_MANIFEST_VARIABLE, name), ModelType.CONNECTION_BETWEEN_LV_AND_MV);
				if (j < 2) {
					model.connect(lvs[j], lvs[2], ModelType.CONNECTION_BETWEEN_LV_AND_LV);
				}
				IndicatorDetails indicator = new IndicatorDetails();
				indicator.setName(name);
				indicator.setScaleInformation(new ScaleInformation());
				indicator.getScaleInformation().setType(j == 2 ? ScaleType.METRIC : ScaleType.ORDINAL);
				details.put(name, indicator);
			}
			data.setIndicators(details.values().toArray(IndicatorDetails[]::new));
			model.root().setIndicatorDetails(details);
			input = new PlsModelInput(model.root(), data);
			cases = new Matrix<>(IntStream.range(0, N).mapToObj(Integer::toString).toList(), input.getManifestVariables());
			Random random = new Random(9);
			for (int i = 0; i < N; i++) {
				double a = random.nextGaussian(), b = 0.4 * a + random.nextGaussian();
				cases.set(i, 0, category(a + 0.5 * random.nextGaussian()));
				cases.set(i, 1, category(b + 0.5 * random.nextGaussian()));
				cases.set(i, 2, 0.5 * a + 0.3 * b + random.nextGaussian());
			}
			subset = (ModelSubset) input.createInput(cases, null);
		}
	}
}
