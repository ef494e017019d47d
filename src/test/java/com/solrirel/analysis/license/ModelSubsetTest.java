package com.solrirel.analysis.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.PlsModelInput;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** The PLS input of a drawn model: structure, resampling, a PLS run on it and its report. */
class ModelSubsetTest {

	@Test
	void drawnModelAndDataGiveTheSubsetPlsRunsOn() {
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node x = model.node(ModelType.LATENT_VARIABLE, "X"), y = model.node(ModelType.LATENT_VARIABLE, "Y");
		Node x1 = model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "x1"), x2 = model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "x2");
		Node y1 = model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "y1");
		model.connect(x, y, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		model.connect(x, x1, ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		model.connect(x2, x, ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		model.connect(y, y1, ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		PlsModelInput input = new PlsModelInput(model.root(), new DataFileSettings());
		List<IManifestVariable> mvs = input.getManifestVariables();
		assertEquals(List.of("x1", "x2", "y1"), mvs.stream().map(IManifestVariable::getDataName).toList());

		Random random = new Random(3);
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, 20).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < 20; i++) {
			double a = random.nextGaussian();
			data.set(i, 0, a + random.nextGaussian());
			data.set(i, 1, a + random.nextGaussian());
			data.set(i, 2, a + random.nextGaussian());
		}
		ModelSubset subset = (ModelSubset) input.createInput(data, null);
		assertArrayEquals(new int[] { 0 }, subset.getLatentVariableMatrix().indicesRelatedTo(1));
		assertArrayEquals(new int[] { 0, 1 }, subset.getManifestToLatentMatrix().getIndicatorIndices(0));
		assertArrayEquals(new int[] { 0 }, subset.getManifestToLatentMatrix().getReflectiveIndices(0));

		ModelSubset sample = subset.bootstrapSample(11);
		Random draw = new Random(11);
		for (int i = 0; i < 20; i++) {
			assertEquals(data.get(draw.nextInt(20), 2), sample.getManifestData().get(i, 2));
		}

		PlsResult result = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(subset, new ModelFileSettings(), ProgressListener.none());
		double[] scoresX = result.getWeights().getColumnValues(0), scoresY = result.getWeights().getColumnValues(1);
		double r = IntStream.range(0, 20).mapToDouble(i -> scoresX[i] * scoresY[i]).sum() / 19;
		assertEquals(r, result.getPathCoefficients().get(0, 1), 1e-9);
		assertTrue(result.isComplete());

		@SuppressWarnings("unchecked")
		AbstractAlgorithm<ModelSubset, ?> pls = (AbstractAlgorithm<ModelSubset, ?>) AlgorithmPlugin.PLS.prepareAlgorithm();
		ModelFileSettings settings = new ModelFileSettings();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PLS).settings(settings)
				.graphicModel(model.root()).project(new Project(new File("data"))).data(new DataFileSettings()).inputFactory(input).build();
		AlgorithmReport report = pls.analyze(subset, settings, context, ProgressListener.none());
		assertEquals(List.of(Messages.Report_settings, Messages.Report_final_results, Messages.Report_quality_criteria,
				Messages.Report_interim_results), report.getSections().stream().map(ReportSection::getTitleKey).toList());
	}
}
