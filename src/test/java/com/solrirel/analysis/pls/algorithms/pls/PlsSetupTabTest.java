package com.solrirel.analysis.pls.algorithms.pls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solrirel.FxThread;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.api.enums.WeightingSchemesEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** The PLS setup tab edits the model's PLS settings; the Calculate entry builds it and the algorithm. */
class PlsSetupTabTest {

	@Test
	void comboBoxesSetSchemeAndTypeOfResults() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		ModelFileSettings settings = new ModelFileSettings();
		FxThread.run(() -> {
			PlsSetupTab tab = (PlsSetupTab) AlgorithmPlugin.PLS.prepareUi();
			tab.initialize(settings, AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PLS).settings(settings).build());
			assertSame(settings.getPlsAlgorithmSettings(), tab.getSettings());
			GridPane grid = (GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0);
			List<ComboBox<?>> boxes = grid.getChildren().stream().filter(ComboBox.class::isInstance)
					.<ComboBox<?>>map(ComboBox.class::cast).toList();
			((ComboBox<WeightingSchemesEnum>) boxes.get(0)).setValue(WeightingSchemesEnum.FACTOR);
			((ComboBox<StandardizationOption>) boxes.get(1)).setValue(StandardizationOption.MEANCENTERED);
		});
		assertEquals(WeightingSchemesEnum.FACTOR, settings.getPlsAlgorithmSettings().getWeightingScheme());
		assertEquals(StandardizationOption.MEANCENTERED, settings.getPlsAlgorithmSettings().getStandardizationOption());
		assertEquals("PlsAlgorithm", AlgorithmPlugin.PLS.prepareAlgorithm().getClass().getSimpleName());
		assertEquals("BootstrappingAlgorithm", AlgorithmPlugin.BOOTSTRAPPING.prepareAlgorithm().getClass().getSimpleName());
	}
}
