package com.solrirel.analysis.pls.algorithms.fimix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.model.ModelFixture;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.regression.SimpleRegression;
import org.junit.jupiter.api.Test;

/**
 * Data of the model X -> Y (one indicator each) from two segments with the paths 0.8 (60 % of the
 * cases) and -0.5: FIMIX finds their sizes and paths (on the standardized data).
 */
public class FimixAlgorithmTest {

	public static ModelSubset subset(double[][] data) {
		ILatentVariable x = new PlsFixture.Lv("X"), y = new PlsFixture.Lv("Y");
		List<IManifestVariable> mvs = List.of(new PlsFixture.Mv("x"), new PlsFixture.Mv("y"));
		RelationMatrix<ILatentVariable> relations = new RelationMatrix<>(List.of(x, y));
		relations.addEdge(x, y);
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = new IndicatorMatrix<>(mvs, List.of(x, y));
		indicators.connect(mvs.get(0), x, true);
		indicators.connect(mvs.get(1), y, true);
		Matrix<String, IManifestVariable> cases = new Matrix<>(IntStream.range(0, data.length).mapToObj(Integer::toString).toList(), mvs);
		IntStream.range(0, data.length).forEach(i -> cases.setRow(i, data[i]));
		return new ModelSubset(cases, null, null, data.length, null, Map.of(), Map.of(),
				Map.of(RandomSeedEnum.FIXED, RandomSource.fixed()), null, List.of(), relations, indicators, List.of(), List.of(), List.of());
	}

	/** Cases whose first column is x and second y = b x + noise, b = 0.8 for segment[i], else -0.5. */
	public static double[][] twoSegments(int n, boolean[] segment) {
		Random random = new Random(3);
		double[][] data = new double[n][];
		for (int i = 0; i < n; i++) {
			segment[i] = random.nextDouble() < 0.6;
			double x = random.nextGaussian();
			data[i] = new double[] { x, (segment[i] ? 0.8 : -0.5) * x + 0.3 * random.nextGaussian() };
		}
		return data;
	}

	@Test
	void recoversTheSizesAndPathsOfTwoSegments() {
		int n = 400;
		boolean[] first = new boolean[n];
		double[][] data = twoSegments(n, first);
		ModelFileSettings settings = new ModelFileSettings();
		settings.getFimixAlgorithmSettings().setRepetitions(5);
		ModelFixture model = new ModelFixture(EditorType.PLS);
		model.connect(model.node(ModelType.LATENT_VARIABLE, "X"), model.node(ModelType.LATENT_VARIABLE, "Y"), ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.FIMIX).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).graphicModel(model.root()).build();
		AlgorithmReport report = ((FimixAlgorithm) AlgorithmPlugin.FIMIX.prepareAlgorithm()).analyze(subset(data), settings, context,
				ProgressListener.none());

		double[] x = IntStream.range(0, n).mapToDouble(i -> data[i][0]).toArray(), y = IntStream.range(0, n).mapToDouble(i -> data[i][1]).toArray();
		double sx = Math.sqrt(StatUtils.variance(x)), sy = Math.sqrt(StatUtils.variance(y));
		SimpleRegression[] segments = { new SimpleRegression(), new SimpleRegression() };
		for (int i = 0; i < n; i++) {
			segments[first[i] ? 0 : 1].addData(x[i] / sx, y[i] / sy);
		}
		Matrix<?, ?> sizes = (Matrix<?, ?>) report.getSections().get(1).getMatrices().get(0);
		Matrix<?, ?> paths = (Matrix<?, ?>) report.getSections().get(1).getMatrices().get(1);
		int a = paths.get(0, 0) > paths.get(0, 1) ? 0 : 1;
		assertEquals(segments[0].getN() / (double) n, sizes.get(0, a), 0.05);
		assertEquals(segments[1].getN() / (double) n, sizes.get(0, 1 - a), 0.05);
		assertEquals(segments[0].getSlope(), paths.get(0, a), 0.08);
		assertEquals(segments[1].getSlope(), paths.get(0, 1 - a), 0.08);
		assertEquals(List.of("X -> Y"), paths.getRowHeaders());
		assertEquals(2, paths.columns());
		// each segment's path on the drawn model
		assertEquals(paths.getColumnHeaders(), report.getSegments());
		for (int k = 0; k < 2; k++) {
			assertEquals(paths.get(0, k), ModelFixture.decorated(report, DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients.name(), k,
					"X", "Y")[0]);
		}
	}

	@Test
	void segmentsTooSmallForTheirRegressionsAreRefused() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getFimixAlgorithmSettings().setSegments(3);
		// Each segment needs three cases for the intercept, path and variance of Y; eight cases cannot give three.
		AnalysisException e = assertThrows(AnalysisException.class,
				() -> new FimixAlgorithm().execute(subset(twoSegments(8, new boolean[8])), settings, ProgressListener.none()));
		assertEquals(Messages.FimixAlgorithm_error_segment_too_small, e.getMessageKey());
	}
}
