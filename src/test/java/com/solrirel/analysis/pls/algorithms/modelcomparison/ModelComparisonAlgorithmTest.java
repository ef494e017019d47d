package com.solrirel.analysis.pls.algorithms.modelcomparison;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.Project;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.PlsModelInput;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** Model comparison of X, Z -> Y with X -> Y (a model file of the project) on the same cases. */
class ModelComparisonAlgorithmTest {

	private static final int N = 50;

	/** Reflective constructs with two indicators each (captions in lower case with 1, 2) and the paths to the last one. */
	private static Root model(String... constructs) {
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node target = null;
		for (int c = constructs.length - 1; c >= 0; c--) {
			Node lv = model.node(ModelType.LATENT_VARIABLE, constructs[c]);
			for (int i = 1; i <= 2; i++) {
				model.connect(lv, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, constructs[c].toLowerCase() + i), ModelType.CONNECTION_BETWEEN_LV_AND_MV);
			}
			if (target == null) {
				target = lv;
			} else {
				model.connect(lv, target, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
			}
		}
		return model.root();
	}

	/** The cases of the factory's indicators: x, z, y = 0.6 x + 0.6 z + noise, each indicator its construct plus noise. */
	private static ModelSubset input(PlsModelInput factory) {
		Random random = new Random(5);
		List<IManifestVariable> mvs = factory.getManifestVariables();
		Matrix<String, IManifestVariable> data = new Matrix<>(IntStream.range(0, N).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < N; i++) {
			double x = random.nextGaussian(), z = random.nextGaussian(), y = 0.6 * x + 0.6 * z + 0.5 * random.nextGaussian();
			for (int j = 0; j < mvs.size(); j++) {
				char c = mvs.get(j).getCaption().charAt(0);
				data.set(i, j, (c == 'x' ? x : c == 'z' ? z : y) + 0.5 * random.nextGaussian());
			}
		}
		return (ModelSubset) factory.createInput(data, null);
	}

	@Test
	void informationCriteriaOfTheConstructsRegressions() throws Exception {
		// PLSpredict's tables are headed by translations
		TranslationLoader.load(SupportedLocale.ENGLISH);
		Path dir = Files.createTempDirectory("project");
		assertTrue(FileService.getInstance().save(model("X", "Z", "Y"), dir.resolve("full.splsm"), false));
		assertTrue(FileService.getInstance().save(model("X", "Y"), dir.resolve("simple.splsm"), false));
		Project project = new Project(dir.toFile());
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPredictSettings().setRepetitions(1);
		settings.getModelComparisonAlgorithmSettings().setComparisonModelFileName("simple.splsm");
		ModelSubset input = input(new PlsModelInput(project.findItem("full.splsm").getModel(), null));
		@SuppressWarnings("unchecked")
		AbstractAlgorithm<ModelSubset, ModelComparisonResult> algorithm = (AbstractAlgorithm<ModelSubset, ModelComparisonResult>) AlgorithmPlugin.MODELCOMPARISON
				.prepareAlgorithm();
		algorithm.setHandler((AlgorithmHandler) project.findItem("full.splsm"));
		ModelComparisonResult r = algorithm.execute(input, settings, ProgressListener.none());

		// the comparison model on the same cases: Y regressed on X alone, SSE = Syy - Sxy² / Sxx
		PlsModelInput simple = new PlsModelInput(project.findItem("simple.splsm").getModel(), null);
		Matrix<String, IManifestVariable> cases = new Matrix<>(input.getManifestData().getRowHeaders(), simple.getManifestVariables());
		simple.getManifestVariables().forEach(mv -> cases.setColumn(mv, input.getManifestData().getColumnValues(
				input.getManifestData().getColumnHeaders().stream().filter(o -> o.getCaption().equals(mv.getCaption())).findFirst().orElseThrow())));
		Matrix<String, ?> scores = new PlsAlgorithm().execute((ModelSubset) simple.createInput(cases, null), settings, ProgressListener.none()).getWeights();
		double[] x = scores.getColumnValues(scores.getColumnIndex(scores.getColumnHeaders().stream().filter(h -> h.toString().equals("X")).findFirst().orElseThrow()));
		double[] y = scores.getColumnValues(scores.getColumnIndex(scores.getColumnHeaders().stream().filter(h -> h.toString().equals("Y")).findFirst().orElseThrow()));
		double mx = IntStream.range(0, N).mapToDouble(i -> x[i]).average().orElseThrow(), my = IntStream.range(0, N).mapToDouble(i -> y[i]).average().orElseThrow();
		double sxx = IntStream.range(0, N).mapToDouble(i -> (x[i] - mx) * (x[i] - mx)).sum();
		double sxy = IntStream.range(0, N).mapToDouble(i -> (x[i] - mx) * (y[i] - my)).sum();
		double syy = IntStream.range(0, N).mapToDouble(i -> (y[i] - my) * (y[i] - my)).sum();
		double fit = N * Math.log((syy - sxy * sxy / sxx) / N);
		Matrix<String, String> table = r.criteriaTable();
		int row = table.getRowIndex("Y");
		assertEquals(fit + 2 * Math.log(N), table.get(row, 1), 1e-9);
		assertEquals(fit + 4, table.get(row, 3), 1e-9);
		// the full model explains Y better; both predict y1 and y2
		assertTrue(table.get(row, 0) < table.get(row, 1));
		assertEquals(List.of("y1", "y2"), r.predictionTable().getRowHeaders());

		settings.getModelComparisonAlgorithmSettings().setComparisonModelFileName("gone.splsm");
		AnalysisException e = assertThrows(AnalysisException.class, () -> algorithm.execute(input, settings, ProgressListener.none()));
		assertEquals(Messages.ModelComparison_File_needs_to_be_selected_does_not_exist, e.getMessageKey());
	}

	@Test
	void choosingAComparisonModelValidatesTheTab() throws Exception {
		Path dir = Files.createTempDirectory("project");
		assertTrue(FileService.getInstance().save(model("X", "Y"), dir.resolve("simple.splsm"), false));
		Project project = new Project(dir.toFile());
		ModelFileSettings settings = new ModelFileSettings();
		FxThread.run(() -> {
			ModelComparisonTab tab = new ModelComparisonTab();
			tab.initialize(settings, AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.MODELCOMPARISON).settings(settings).project(project).build());
			assertFalse(tab.validProperty().get());
			GridPane grid = (GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0);
			// the first choice counts: the validation read the settings before the choice reached them
			grid.getChildren().stream().filter(ComboBox.class::isInstance).map(box -> (ComboBox<?>) box).findFirst().orElseThrow()
					.getSelectionModel().select(0);
			assertTrue(tab.validProperty().get());
		});
	}
}
