package com.solrirel.analysis.pls.algorithms.predict;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solrirel.FxThread;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PredictionType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.activation.LabeledSpinner;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** The PLSpredict setup tab edits the model's predict settings; the Calculate entry builds it and the algorithm. */
class PredictSetupTabTest {

	@Test
	void controlsSetFoldsAndPredictionType() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		ModelFileSettings settings = new ModelFileSettings();
		FxThread.run(() -> {
			PredictSetupTab tab = (PredictSetupTab) AlgorithmPlugin.PREDICT.prepareUi();
			tab.initialize(settings, AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.PREDICT).settings(settings).build());
			assertSame(settings.getPredictSettings(), tab.getSettings());
			GridPane grid = (GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0);
			((LabeledSpinner<?>) grid.getChildren().stream().filter(LabeledSpinner.class::isInstance).findFirst().get())
					.getValueFactory().decrement(3);
			((ComboBox<PredictionType>) grid.getChildren().stream().filter(ComboBox.class::isInstance).findFirst().get())
					.setValue(PredictionType.DIRECT);
		});
		assertEquals(7, settings.getPredictSettings().getFolds());
		assertEquals(PredictionType.DIRECT, settings.getPredictSettings().getPredictionType());
		assertEquals("PlsPredictAlgorithm", AlgorithmPlugin.PREDICT.prepareAlgorithm().getClass().getSimpleName());
	}
}
