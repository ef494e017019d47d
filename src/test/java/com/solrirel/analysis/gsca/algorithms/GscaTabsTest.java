package com.solrirel.analysis.gsca.algorithms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solrirel.FxThread;
import com.solrirel.analysis.gsca.algorithms.basic.GscaBasicTab;
import com.solrirel.analysis.gsca.algorithms.bootstrapping.GscaBootstrappingTab;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.InitialWeightsStrategy;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AbstractFxAlgorithmTab;

import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;

/** The GSCA setup tabs edit the model's GSCA settings; the Calculate entries build them and their algorithms. */
class GscaTabsTest {

	@Test
	@SuppressWarnings("unchecked")
	void comboBoxesSetInitialWeightsAndTestType() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		ModelFileSettings settings = new ModelFileSettings();
		FxThread.run(() -> {
			GscaBasicTab basic = (GscaBasicTab) AlgorithmPlugin.GSCA_BASIC.prepareUi();
			basic.initialize(settings, AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.GSCA_BASIC).settings(settings).build());
			assertSame(settings.getGscaBasicAlgorithmSettings(), basic.getSettings());
			((ComboBox<InitialWeightsStrategy>) boxes(basic).get(0)).setValue(InitialWeightsStrategy.INDIVIDUAL);
			GscaBootstrappingTab boot = (GscaBootstrappingTab) AlgorithmPlugin.GSCA_BOOTSTRAPPING.prepareUi();
			boot.initialize(settings, AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.GSCA_BOOTSTRAPPING).settings(settings).build());
			((ComboBox<TestTypeEnum>) boxes(boot).get(2)).setValue(TestTypeEnum.ONE_TAILED);
		});
		assertEquals(InitialWeightsStrategy.INDIVIDUAL, settings.getGscaBasicAlgorithmSettings().getInitialWeightsStrategy());
		assertEquals(TestTypeEnum.ONE_TAILED, settings.getGscaBootstrappingAlgorithmSettings().getTestType());
		assertEquals("GscaBootstrappingAlgorithm", AlgorithmPlugin.GSCA_BOOTSTRAPPING.prepareAlgorithm().getClass().getSimpleName());
	}

	private static List<ComboBox<?>> boxes(AbstractFxAlgorithmTab<?> tab) {
		GridPane grid = (GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0);
		return grid.getChildren().stream().filter(ComboBox.class::isInstance).<ComboBox<?>>map(ComboBox.class::cast).toList();
	}
}
