package com.solrirel.model.graphic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.util.ModelState;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;

import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** A drawn GSCA model and its data give the input the GSCA entry of the Calculate menu runs on. */
class GscaModelInputTest {

	@Test
	@SuppressWarnings("unchecked")
	void drawnModelRunsThroughThePlugin() {
		ModelFixture model = new ModelFixture(EditorType.GSCA);
		Node x = model.node(ModelType.GSCA_LATENT_VARIABLE, "X"), y = model.node(ModelType.GSCA_LATENT_VARIABLE, "Y");
		Node x1 = model.node(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, "x1"), x2 = model.node(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, "x2");
		Node y1 = model.node(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE, "y1");
		model.connect(x, y, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV);
		model.connect(x, x1, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_MV);
		model.connect(x2, x, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_MV);
		model.connect(y, y1, ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_MV);
		GscaModelInput input = new GscaModelInput(model.root());
		List<IManifestVariable> mvs = input.getManifestVariables();
		Random random = new Random(5);
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, 30).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < 30; i++) {
			double a = random.nextGaussian();
			for (int j = 0; j < 3; j++) {
				data.set(i, j, a + random.nextGaussian());
			}
		}
		ModelAccessor accessor = (ModelAccessor) input.createInput(data, null);
		assertArrayEquals(new int[] { 0, 1 }, accessor.getMeasurementModel().getIndicatorIndices(0));
		assertArrayEquals(new int[] { 0 }, accessor.getInnerModel().indicesRelatedTo(1));

		ModelState result = (ModelState) ((AbstractAlgorithm<AbstractAnalysis, AnalysisResult>) AlgorithmPlugin.GSCA_BASIC.prepareAlgorithm())
				.execute(accessor, new ModelFileSettings(), ProgressListener.none());
		double[] sx = result.getConstructScores().getColumnValues(0), sy = result.getConstructScores().getColumnValues(1);
		// standardized scores: the single path is their correlation, mean of products
		assertEquals(IntStream.range(0, 30).mapToDouble(i -> sx[i] * sy[i]).sum() / 30, result.getPathCoefficients().get(0, 1), 1e-9);
	}
}
