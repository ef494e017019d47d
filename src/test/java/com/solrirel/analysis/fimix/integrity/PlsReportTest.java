package com.solrirel.analysis.fimix.integrity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.report.StoredDecoration;
import com.solrirel.api.report.StoredDecorationData;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.PlsModelInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The PLS report lists the estimates under their titles, and shows them on the drawn model. */
class PlsReportTest {

	@Test
	void reportHoldsTheEstimatesUnderTheirTitles() {
		ModelSubset subset = new PlsFixture().subset(false);
		ModelFileSettings settings = new ModelFileSettings();
		PlsResult result = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(subset, settings, ProgressListener.none());
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.PLS, "model");
		new BootstrapAlgorithm(AlgorithmPlugin.PLS, AnalysisOptions.DEFAULT, subset, result, settings).fillReport(report);
		List<HeaderMatrix> results = report.getSections().get(0).getMatrices();
		assertEquals(Messages.ReportCommons_path_coefficients, results.get(0).getNameKey());
		assertEquals(result.getPathCoefficients().get(0, 2), ((Matrix<?, ?>) results.get(0)).get(0, 2));
		assertEquals("AVE", table(report, Messages.ReportCommons_average_variance_extracted_ave).getRowHeader(0));
	}

	@Test
	void theDrawnModelShowsThePathCoefficientsAndLoadingsOfTheTables() {
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node x = model.node(ModelType.LATENT_VARIABLE, "X"), y = model.node(ModelType.LATENT_VARIABLE, "Y");
		List<Connection> paths = new ArrayList<>(List.of(model.connect(x, y, ModelType.CONNECTION_BETWEEN_LV_AND_LV)));
		for (String indicator : List.of("m0", "m1", "m4", "m5")) {
			paths.add(model.connect(indicator.compareTo("m2") < 0 ? x : y, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, indicator),
					ModelType.CONNECTION_BETWEEN_LV_AND_MV));
		}
		PlsModelInput input = new PlsModelInput(model.root(), null);
		double[][] data = new PlsFixture().data;
		List<IManifestVariable> mvs = input.getManifestVariables();
		Matrix<String, IManifestVariable> cases = new Matrix<>(IntStream.range(0, PlsFixture.N).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < PlsFixture.N; i++) {
			for (int j = 0; j < mvs.size(); j++) {
				cases.set(i, j, data[i][mvs.get(j).getCaption().charAt(1) - '0']);
			}
		}
		ModelFileSettings settings = new ModelFileSettings();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PLS).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).graphicModel(model.root()).build();
		@SuppressWarnings("unchecked")
		AbstractAlgorithm<ModelSubset, ?> pls = (AbstractAlgorithm<ModelSubset, ?>) AlgorithmPlugin.PLS.prepareAlgorithm();
		AlgorithmReport report = pls.analyze((ModelSubset) input.createInput(cases, null), settings, context, ProgressListener.none());

		Matrix<?, ?> coefficients = table(report, Messages.ReportCommons_path_coefficients);
		assertEquals(List.of(coefficients.get(0, 1)), values(report, DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, paths.get(0)));
		Matrix<?, ?> loadings = table(report, Messages.ReportCommons_outer_loadings);
		for (int k = 1; k < paths.size(); k++) {
			assertEquals(List.of(loadings.get(k - 1, (k - 1) / 2)),
					values(report, DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_loadings, paths.get(k)));
		}
	}

	private static Matrix<?, ?> table(AlgorithmReport report, ITranslationKey title) {
		return (Matrix<?, ?>) report.getSections().stream().map(ReportSection::getMatrices).flatMap(List::stream)
				.filter(t -> t.getNameKey() == title).findFirst().orElseThrow();
	}

	/** The decoration's values on a connection. */
	private static List<Double> values(AlgorithmReport report, DecoratorType type, Messages label, Connection connection) {
		StoredDecoration decoration = report.getDecorations().stream()
				.filter(d -> d.getDecoratorType().equals(type.name()) && d.getId().equals(label.name())).findFirst().orElseThrow();
		return List.of(java.util.Arrays.stream(decoration.getData()).filter(d -> d.getNodeOrConnectionId().equals(connection.getId().toString()))
				.map(StoredDecorationData::getPrimaryValues).findFirst().orElseThrow());
	}
}
