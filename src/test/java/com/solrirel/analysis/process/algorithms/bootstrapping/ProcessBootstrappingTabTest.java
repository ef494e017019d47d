package com.solrirel.analysis.process.algorithms.bootstrapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;
import com.solrirel.ui.components.activation.LabeledSpinner;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The PROCESS plugins' setup tabs edit the model's PROCESS settings. */
class ProcessBootstrappingTabTest {

	private final ModelFileSettings settings = new ModelFileSettings();

	@BeforeAll
	static void texts() {
		Messages.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void pluginsTabsBindTheProcessSettings() throws Exception {
		FxThread.run(() -> {
			AbstractFxAlgorithmTab<?> tab = AlgorithmPlugin.PROCESS_BOOTSTRAPPING.prepareUi();
			tab.initialize(settings, context(AlgorithmPlugin.PROCESS_BOOTSTRAPPING));
			assertSame(settings.getProcessBootstrappingAlgorithmSettings(), tab.getSettings());
			assertTrue(tab.validProperty().get());
			GridPane grid = (GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0);
			((LabeledSpinner<?>) grid.getChildren().get(1)).getValueFactory().increment(2);
			assertEquals(5200, settings.getProcessBootstrappingAlgorithmSettings().getSamples());

			AbstractFxAlgorithmTab<?> process = AlgorithmPlugin.PROCESS.prepareUi();
			process.initialize(settings, context(AlgorithmPlugin.PROCESS));
			assertSame(settings.getProcessAlgorithmSettings(), process.getSettings());
		});
	}

	private AnalysisContext context(AlgorithmPlugin plugin) {
		return AnalysisContext.builder().algorithmPlugin(plugin).settings(settings)
				.graphicModel(ConnectionFactory.createRoot(EditorType.PROCESS)).build();
	}
}
