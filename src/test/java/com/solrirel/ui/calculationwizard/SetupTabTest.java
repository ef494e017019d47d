package com.solrirel.ui.calculationwizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.analysis.activation.usage.OrdBootstrappingAlgorithmTab;
import com.solrirel.analysis.bootstrap.BootstrappingTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.components.activation.LabeledSpinner;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The setup tabs through their hooks: bound controls edit the model's settings; validation blocks the start. */
class SetupTabTest {

	private final ModelFileSettings settings = new ModelFileSettings();

	@BeforeAll
	static void texts() {
		Messages.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void bootstrappingFormEditsTheModelsSettings() throws Exception {
		FxThread.run(() -> {
			BootstrappingTab tab = new BootstrappingTab();
			tab.initialize(settings, context(AlgorithmPlugin.BOOTSTRAPPING, ConnectionFactory.createRoot(EditorType.PLS)));

			assertSame(settings.getBootstrappingAlgorithmSettings(), tab.getSettings());
			assertTrue(tab.validProperty().get());
			GridPane grid = (GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0);
			LabeledSpinner<?> samples = (LabeledSpinner<?>) grid.getChildren().get(1);
			samples.getValueFactory().increment(2);
			assertEquals(5200, settings.getBootstrappingAlgorithmSettings().getSamples());
		});
	}

	@Test
	void aModelFeatureTheAlgorithmDoesNotSupportMakesTheTabInvalid() throws Exception {
		Root withCopula = ConnectionFactory.createRoot(EditorType.PLS);
		withCopula.addNode(ConnectionFactory.createNode(ModelType.GAUSSIAN_COPULA, withCopula, "c", new Point2D(0, 0)));
		FxThread.run(() -> {
			OrdBootstrappingAlgorithmTab tab = new OrdBootstrappingAlgorithmTab();
			tab.initialize(settings, context(AlgorithmPlugin.ORDBOOTSTRAPPING, withCopula));

			assertFalse(tab.validProperty().get());
			assertEquals(List.of(Messages.AlgorithmDialog_this_algorithm_does_not_support_the_use_of_gaussian_copula_constructs.translation()),
					tab.getMessages());
		});
	}

	private AnalysisContext context(AlgorithmPlugin plugin, Root model) {
		return AnalysisContext.builder().algorithmPlugin(plugin).settings(settings).graphicModel(model).build();
	}
}
